/*
 * Receives the findings, per-file errors and end of each scan from AntivirusEngine.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import com.solmeto.thormobile.domain.antivirus.InfectionInfo;

public interface ScanResultCallback {
    void onInfectionFound(InfectionInfo infectionInfo);
    void onScanError();
    void onScanFinished();
}
