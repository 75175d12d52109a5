/*
 * Integer codes for the kind of scanned file, from Regular at 0 upward.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVFileType {
    public final static int Regular = 0;
    public final static int Archive = 100;
    public final static int InArchive = 200;
    public final static int AndroidApp = 300;
}
