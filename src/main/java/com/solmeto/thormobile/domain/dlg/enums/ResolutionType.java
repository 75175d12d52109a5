/*
 * Integer codes for how an action was resolved, with zero meaning none and most codes spaced by
 * 100; PotentialMalware sits at 401, between MalwareNotFound and VulnerabilityNotFixed.
 */
package com.solmeto.thormobile.domain.dlg.enums;

public class ResolutionType {
    public static final int None = 0;
    public static final int DnsResponseBlocked = 100;
    public static final int DnsResponseSane = 200;
    public static final int MalwareFound = 300;
    public static final int MalwareNotFound = 400;
    public static final int VulnerabilityNotFixed = 500;
    public static final int VulnerabilityFixed = 600;
    public static final int UninstalledVulnerability = 700;
    public static final int PotentialMalware = 401;
}
