/*
 * Integer codes for the IPv4 and IPv6 protocol types.
 */
package com.solmeto.thormobile.domain.dlg.enums;

public class ProtocolType {
    public static final int IPv4 = 4;
    public static final int IPv6 = 41;
}
