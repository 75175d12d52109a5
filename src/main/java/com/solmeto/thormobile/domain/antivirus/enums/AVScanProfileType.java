/*
 * Integer codes for the kind of scan run, from Custom at 0 through quick, realtime, process, full
 * and per-drive scans in steps of 100.
 */
package com.solmeto.thormobile.domain.antivirus.enums;

public class AVScanProfileType {
    public final static int Custom = 0;
    public final static int QuickScan = 100;
    public final static int RealtimeScanning = 200;
    public final static int ActiveProcessesScan = 300;
    public final static int FullScan = 400;
    public final static int HardDriveScan = 500;
    public final static int LocalDriveScan = 600;
    public final static int RemovableDriveScan = 700;
    public final static int SystemScan = 800;
    public final static int NetworkDriveScan = 900;
}
