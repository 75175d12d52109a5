/*
 * Integer codes for action kinds, with zero meaning none and the rest spaced by 100.
 */
package com.solmeto.thormobile.domain.dlg.enums;

public class ActionType {
    public static final int None = 0;
    public static final int DnsRequest = 100;
    public static final int DnsResponse = 200;
    public static final int MalwareStatus = 300;
    public static final int VulnerabilityStatus = 400;
}
