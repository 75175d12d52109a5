/*
 * Integer codes for the scan engine's state: idle, scanning, canceling.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVEngineStatus {
    public final static int Idle = 0;
    public final static int Scanning = 100;
    public final static int Canceling = 200;
}
