/*
 * Integer codes for warnings a scan raises about a file, from None at 0 upward.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVScanWarnings {
    public final static int None = 0;
    public final static int Damaged = 100;
    public final static int OleDamaged = 200;
    public final static int Suspicious = 300;
    public final static int Undefined = 400;
}
