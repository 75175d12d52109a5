/*
 * Holds the details of one infection record: file, process, scan profile and outcome codes, and a
 * timestamp. equals and hashCode cover all eighteen fields, so two records match only when every
 * field agrees, and toString renders the object with GsonSerializer.
 */
package com.solmeto.thormobile.domain.antivirus;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class InfectionInfo {
    public String infectionGuid;
    public int resolution;
    public int command;
    public String filePath;
    public int fileType;
    public String info;
    public boolean isRepairable;
    public String name;
    public String processName;
    public String processOwner;
    public int scanInfo;
    public int scanProfileType;
    public int scanWarning;
    public int status;
    /**
     * Compared with Date.equals, so two timestamps match when they hold the same millisecond
     * instant.
     */
    public Date timestamp;
    public String type;
    public String scanId;
    public boolean isRestartRequired;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance such as AvInfectionCmd
        // never equals a plain InfectionInfo, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        InfectionInfo that = (InfectionInfo) o;
        return resolution == that.resolution &&
                command == that.command &&
                fileType == that.fileType &&
                isRepairable == that.isRepairable &&
                scanInfo == that.scanInfo &&
                scanProfileType == that.scanProfileType &&
                scanWarning == that.scanWarning &&
                status == that.status &&
                isRestartRequired == that.isRestartRequired &&
                Objects.equals(infectionGuid, that.infectionGuid) &&
                Objects.equals(filePath, that.filePath) &&
                Objects.equals(info, that.info) &&
                Objects.equals(name, that.name) &&
                Objects.equals(processName, that.processName) &&
                Objects.equals(processOwner, that.processOwner) &&
                Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(type, that.type) &&
                Objects.equals(scanId, that.scanId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike; a field added to one list
        // belongs in the other.
        return Objects.hash(infectionGuid, resolution, command, filePath, fileType, info,
                isRepairable, name, processName, processOwner, scanInfo, scanProfileType,
                scanWarning, status, timestamp, type, scanId, isRestartRequired);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, InfectionInfo.class);
    }
}
