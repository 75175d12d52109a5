/*
 * Holds the device and agent details as public fields, with value equality over every field and a
 * JSON text form from GsonSerializer.
 */
package com.solmeto.thormobile.domain.licensing;

import androidx.annotation.NonNull;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class ClientInfo {
    public int id;
    public String hddSerial;
    public String hostname;
    public String ip;
    public String motherboardSerial;
    public String operatingSystem;
    /**
     * Starts at 100 unless assigned, so two fresh instances agree on this field.
     */
    public int operatingSystemType = 100;
    public String agentVersion;
    public String username;
    public String agentLanguage;
    /**
     * Starts at 200 unless assigned.
     */
    public int deviceType = 200;
    public String firebaseToken;

    /**
     * Compares all twelve fields, strings via Objects.equals so null matches null; the getClass
     * check means a subclass instance never equals a ClientInfo.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        ClientInfo that = (ClientInfo) o;
        return id == that.id &&
                operatingSystemType == that.operatingSystemType &&
                deviceType == that.deviceType &&
                Objects.equals(hddSerial, that.hddSerial) &&
                Objects.equals(hostname, that.hostname) &&
                Objects.equals(ip, that.ip) &&
                Objects.equals(motherboardSerial, that.motherboardSerial) &&
                Objects.equals(operatingSystem, that.operatingSystem) &&
                Objects.equals(agentVersion, that.agentVersion) &&
                Objects.equals(username, that.username) &&
                Objects.equals(agentLanguage, that.agentLanguage) &&
                Objects.equals(firebaseToken, that.firebaseToken);
    }

    /**
     * Hashes the same twelve fields equals compares, so equal objects hash alike; a field added to
     * one method must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, hddSerial, hostname, ip, motherboardSerial,
                operatingSystem, operatingSystemType, agentVersion, username, agentLanguage, deviceType, firebaseToken);
    }

    /**
     * Returns the JSON form produced by GsonSerializer rather than a field-by-field listing.
     */
    @NonNull
    @Override
    public String toString(){
        return GsonSerializer.serialize(this, ClientInfo.class);
    }
}
