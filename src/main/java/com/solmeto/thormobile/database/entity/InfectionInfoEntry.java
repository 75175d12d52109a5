/*
 * Stores an AvInfectionCmd as a flat record and rebuilds one from it. The constructor copies every
 * field of the command, including id, isSynced and isProcessed, and turns the Date timestamp into
 * epoch milliseconds. toInfectionInfoCmd copies the same fields back and wraps the milliseconds in
 * a new Date. Going one way and then back keeps each value, so a field added to one direction must
 * be added to the other as well.
 */
package com.solmeto.thormobile.database.entity;

import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;

import java.util.Date;

public class InfectionInfoEntry {
    /**
     * Copied both ways, so the record and the command carry the same id.
     */
    public int id;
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
     * Epoch milliseconds; the command side holds the same instant as a java.util.Date.
     */
    public long timestamp;
    public String type;
    public String scanId;
    public boolean isRestartRequired;
    public boolean isProcessed;
    public boolean isSynced;

    public InfectionInfoEntry() { }

    /**
     * Throws NullPointerException when the command's timestamp is null, because getTime is called
     * on it.
     */
    public InfectionInfoEntry(AvInfectionCmd infectionInfoCmd) {
        this.infectionGuid = infectionInfoCmd.infectionGuid;
        this.resolution = infectionInfoCmd.resolution;
        this.command = infectionInfoCmd.command;
        this.filePath = infectionInfoCmd.filePath;
        this.fileType = infectionInfoCmd.fileType;
        this.info = infectionInfoCmd.info;
        this.isRepairable = infectionInfoCmd.isRepairable;
        this.name = infectionInfoCmd.name;
        this.processName = infectionInfoCmd.processName;
        this.processOwner = infectionInfoCmd.processOwner;
        this.scanInfo = infectionInfoCmd.scanInfo;
        this.scanProfileType = infectionInfoCmd.scanProfileType;
        this.scanWarning = infectionInfoCmd.scanWarning;
        this.status = infectionInfoCmd.status;
        this.timestamp = infectionInfoCmd.timestamp.getTime();
        this.type = infectionInfoCmd.type;
        this.scanId = infectionInfoCmd.scanId;
        this.isRestartRequired = infectionInfoCmd.isRestartRequired;
        this.isSynced = infectionInfoCmd.isSynced;
        this.id = infectionInfoCmd.id;
        this.isProcessed = infectionInfoCmd.isProcessed;
    }

    /**
     * Builds a new command on each call, so changing the result does not touch this record.
     */
    public AvInfectionCmd toInfectionInfoCmd() {
        AvInfectionCmd infection = new AvInfectionCmd();

        infection.infectionGuid = this.infectionGuid;
        infection.resolution = this.resolution;
        infection.command = this.command;
        infection.filePath = this.filePath;
        infection.fileType = this.fileType;
        infection.info = this.info;
        infection.isRepairable = this.isRepairable;
        infection.name = this.name;
        infection.processName = this.processName;
        infection.processOwner = this.processOwner;
        infection.scanInfo = this.scanInfo;
        infection.scanProfileType = this.scanProfileType;
        infection.scanWarning = this.scanWarning;
        infection.status = this.status;
        // A fresh Date per call, so no two results share a Date object.
        infection.timestamp = new Date(this.timestamp);
        infection.type = this.type;
        infection.scanId = this.scanId;
        infection.isRestartRequired = this.isRestartRequired;
        infection.isSynced = this.isSynced;
        infection.id = this.id;
        infection.isProcessed = this.isProcessed;

        return infection;
    }
}
