/*
 * Declares forced module updates and the last-scan dates kept for Vigilance and Foresight.
 */
package com.solmeto.thormobile.domain.handlers;

import java.util.Date;

public interface IModulesHandler {
    void forceUpdates();
    /**
     * Takes no date, so the implementation picks the moment it records.
     */
    void setLastScanVigilance();
    Date getLastScanVigilance();
    Date getLastScanForesight();
}
