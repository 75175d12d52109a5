/*
 * String constants for license error codes, grouped by leading digit, which getErrorMessage
 * matches against.
 */
package com.solmeto.thormobile.domain.exceptions.enums;

/**
 * The literal String initializers make these compile-time constants, which lets them serve as
 * switch case labels.
 */
public class LicenseErrorCode {
    /**
     * Codes are compared as text, so "0", "00" and "000" are different values.
     */
    public static final String None = "0";

    // NO KEY AND EMAIL
    public static final String NoKeyProvided = "001";
    public static final String NoEmailProvided = "002";

    // LICENSE ERRORS
    public static final String LicenseNotFound = "100";
    public static final String LicenseInvalid = "101";
    public static final String LicenseIsExpired = "102";
    public static final String LicenseForDeviceIsExpired = "103";

    // CLIENT ERRORS
    public static final String LicenseRevokedClient = "201";
    public static final String LicenseProInvalidClient = "202";

    // MAX NUMBER OF CLIENTS
    public static final String LicenseMaxNumberOfClients = "300";

    // TRIAL LICENSE
    public static final String TrialLicenseExpired = "400";
    public static final String TrialLicensePCUsed = "401";
    public static final String TrialLicenseEmailUsed = "402";

    // FREE CORP
    public static final String FreeCorpInvalidPostInstall = "403";

    // BATCH LICENSE
    public static final String BatchLicense = "00";
}
