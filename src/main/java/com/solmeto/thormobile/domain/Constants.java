/*
 * Shared literal values: argument and storage key names, a URL string, and the timespans, in days
 * or hours, for history and periodic checks.
 */
package com.solmeto.thormobile.domain;

public class Constants {
    public static final String STRING_EMPTY = "";
    public static final String ARGUMENT_LICENSE_KEY = "licenseKey";
    public static final String BLOCKED_BY_URL = "blocked.vendor.example";
    /**
     * Key names for stored values, one per kind of data, with separate keys for each kind of last
     * scan.
     */
    public static final String STORAGE_KEY_POLICY = "GroupPolicy";
    public static final String STORAGE_KEY_LICENSE = "LicenseInfo";
    public static final String STORAGE_KEY_LAST_SCAN_OLD = "LastScan";
    public static final String STORAGE_KEY_LAST_SCAN_VIGILANCE = "LastScanVigilance";
    public static final String STORAGE_KEY_LAST_SCAN_FORESIGHT = "LastScanForesight";

    /**
     * Units follow the suffix: DLG_HISTORY_TIMESPAN_DAYS counts days, the rest count hours.
     */
    public static final int DLG_HISTORY_TIMESPAN_DAYS = 7;
    public static final int DEFAULT_ANTIVIRUS_UPDATES_CHECK_HOURS = 2;
    public static final int DEFAULT_LICENSE_CHECK_HOURS = 24;
    public static final int DEFAULT_POLICY_CHECK_HOURS = 2;
    public static final int ANTIVIRUS_SYNC_CMDS_TIMESPAN_HOURS = 12;
    public static final int STATISTICS_UPDATE_TIMESPAN_HOURS = 12;
}
