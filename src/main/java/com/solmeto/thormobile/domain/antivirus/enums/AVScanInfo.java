/*
 * Integer codes for extra facts a scan reports about a file, such as OLE structure, macros,
 * encryption or active content.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVScanInfo {
    public final static int None = 0;
    public final static int OleFile = 100;
    public final static int Template = 200;
    public final static int MacrosPresent = 300;
    public final static int AllMacrosDeleted = 400;
    public final static int OleEncrypted = 500;
    public final static int ActiveContentPresent = 600;
    public final static int MailBox = 700;
}
