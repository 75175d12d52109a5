/*
 * Integer codes for the location, lock and wipe request categories, numbered 100 to 102.
 */
package com.solmeto.thormobile.domain.devicemanagement.enums;

public class MessageCategory {
    public static final int MdmLocationRequest = 100;
    public static final int MdmLockRequest = 101;
    public static final int MdmWipeRequest = 102;
}
