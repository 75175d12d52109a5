/*
 * Integer codes for the state a detection has reached, spaced by 100 and grouped by range.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVResolutionType {
    public final static int None = 0;
    /**
     * Codes 100 to 900 are the Pending states, one per action kind.
     */
    public final static int QuarantinePending = 100;
    public final static int DeleteQuarantinePending = 200;
    public final static int ExcludeQuarantinePending = 300;
    public final static int RepairQuarantinePending = 400;
    public final static int RemoveQuarantinePending = 500;
    public final static int ExcludePending = 600;
    public final static int RemoveExclusionPending = 700;
    public final static int RepairPending = 800;
    public final static int DeletePending = 900;
    /**
     * Codes 1000 to 1300 are finished outcomes; FNOTEXIST follows at 1400.
     */
    public final static int Quarantined = 1000;
    public final static int Deleted = 1100;
    public final static int Excluded = 1200;
    public final static int Repaired = 1300;
    public final static int FNOTEXIST = 1400;
    /**
     * Codes 1500 to 2000 are the Error states, one per failed action kind.
     */
    public final static int ErrorRepair = 1500;
    public final static int ErrorDelete = 1600;
    public final static int ErrorQuarantine = 1700;
    public final static int ErrorExcludeQuarantine = 1800;
    public final static int ErrorRepairQuarantine = 1900;
    public final static int ErrorRemoveQuarantine = 2000;
    /**
     * The access-denial pair sits last, pending at 2100 and done at 2200.
     */
    public final static int DenyAccessPending = 2100;
    public final static int DeniedAccess = 2200;
}
