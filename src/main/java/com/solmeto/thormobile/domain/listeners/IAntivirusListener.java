/*
 * Callbacks for antivirus events: an infection found, a resolution change, and a finished scan.
 */
package com.solmeto.thormobile.domain.listeners;

public interface IAntivirusListener {
    void onInfectionFound();
    void onResolutionChanged();
    void onScanFinished();
}
