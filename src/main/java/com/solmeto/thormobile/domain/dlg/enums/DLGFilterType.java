/*
 * Filter type codes; FilterManager requests the download info for DefaultFilter.
 */
package com.solmeto.thormobile.domain.dlg.enums;

public class DLGFilterType {
    public static final int DefaultFilter = 0;
}
