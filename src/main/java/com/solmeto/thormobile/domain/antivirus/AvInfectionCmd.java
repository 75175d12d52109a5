/*
 * Extends InfectionInfo with a numeric id and isSynced and isProcessed flags; the copy constructor
 * lifts a plain InfectionInfo into this type with id 0 and both flags false.
 */
package com.solmeto.thormobile.domain.antivirus;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class AvInfectionCmd extends InfectionInfo {
    public int id;
    public boolean isSynced;
    public boolean isProcessed;

    public AvInfectionCmd() { }

    /**
     * Copies each base field one by one, so adding a field to InfectionInfo means adding it here
     * too.
     */
    public AvInfectionCmd(InfectionInfo infectionInfo) {
        this.infectionGuid = infectionInfo.infectionGuid;
        this.resolution = infectionInfo.resolution;
        this.command = infectionInfo.command;
        this.filePath = infectionInfo.filePath;
        this.fileType = infectionInfo.fileType;
        this.info = infectionInfo.info;
        this.isRepairable = infectionInfo.isRepairable;
        this.name = infectionInfo.name;
        this.processName = infectionInfo.processName;
        this.processOwner = infectionInfo.processOwner;
        this.scanInfo = infectionInfo.scanInfo;
        this.scanProfileType = infectionInfo.scanProfileType;
        this.scanWarning = infectionInfo.scanWarning;
        this.status = infectionInfo.status;
        // Assigns the same Date object, so both instances share it and a change to one shows in
        // the other.
        this.timestamp = infectionInfo.timestamp;
        this.type = infectionInfo.type;
        this.scanId = infectionInfo.scanId;
        this.isRestartRequired = infectionInfo.isRestartRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs the base comparison first; the getClass test above means a plain InfectionInfo
        // never equals a command.
        if (!super.equals(o)) return false;
        AvInfectionCmd that = (AvInfectionCmd) o;
        return id == that.id &&
                isSynced == that.isSynced &&
                isProcessed == that.isProcessed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, isSynced, isProcessed);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, AvInfectionCmd.class);
    }
}
