/*
 * Integer codes for a scan verdict: none, clean, infected or suspicious.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVScanStatus {
    public final static int None = 0;
    public final static int Clean = 100;
    public final static int Infected = 200;
    public final static int Suspicious = 300;
}
