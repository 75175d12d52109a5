/*
 * Data holder for one network action on a URL: protocol, the process and user behind it, address
 * strings, a timestamp, and integer action and resolution codes. Equality covers all eleven
 * fields, and toString is based on GsonSerializer.
 */
package com.solmeto.thormobile.domain.dlg;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class ProxyAndTrafficActionInfo {
    public String url;
    public int protocol;
    public String processName;
    public String processPath;
    public String activeUsername;
    /**
     * ips, cNames and webAddresses are each one String rather than a collection.
     */
    public String ips;
    public String cNames;
    public String webAddresses;
    public Date timestamp;
    public int action;
    public int resolution;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProxyAndTrafficActionInfo that = (ProxyAndTrafficActionInfo) o;
        // The three int fields are compared first, then the eight object fields with
        // Objects.equals, so null matches null.
        return protocol == that.protocol &&
                action == that.action &&
                resolution == that.resolution &&
                Objects.equals(url, that.url) &&
                Objects.equals(processName, that.processName) &&
                Objects.equals(processPath, that.processPath) &&
                Objects.equals(activeUsername, that.activeUsername) &&
                Objects.equals(ips, that.ips) &&
                Objects.equals(cNames, that.cNames) &&
                Objects.equals(webAddresses, that.webAddresses) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(url, protocol, processName, processPath, activeUsername,
                ips, cNames, webAddresses, timestamp, action, resolution);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, ProxyAndTrafficActionInfo.class);
    }
}
