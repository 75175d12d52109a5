/*
 * Integer codes for commands on a detected file, spaced by 100 from NoCommand at 0.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVCommandType {
    public final static int NoCommand = 0;
    /**
     * Most actions pair with a Retry code 100 above, such as Quarantine and RetryQuarantine;
     * DeleteQuarantine, Exclude and RemoveExclusion have none.
     */
    public final static int Quarantine = 100;
    public final static int RetryQuarantine = 200;
    public final static int ExcludeQuarantine = 300;
    public final static int RetryExcludeQuarantine = 400;
    public final static int RemoveQuarantine = 500;
    public final static int RetryRemoveQuarantine = 600;
    public final static int RepairQuarantine = 700;
    public final static int RetryRepairQuarantine = 800;
    public final static int DeleteQuarantine = 900;
    public final static int Exclude = 1000;
    public final static int RemoveExclusion = 1100;
    public final static int Repair = 1200;
    public final static int RetryRepair = 1300;
    public final static int Delete = 1400;
    public final static int RetryDelete = 1500;
    public final static int Cancel = 1600;
}
