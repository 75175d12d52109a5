/*
 * Flattens a DlgModel into a storable record, keeping its timestamp as epoch milliseconds.
 */
package com.solmeto.thormobile.database.entity;

import com.solmeto.thormobile.domain.dlg.ui.DlgModel;

public class DlgInfoEntry {
    public int id;
    public String domain;
    public String threatType;
    public long timestamp;
    public boolean isWhitelisted;

    public DlgInfoEntry() { }

    public DlgInfoEntry(DlgModel dlgModel) {
        this.domain = dlgModel.domain;
        this.threatType = dlgModel.threatType;
        // Throws NullPointerException when dlgModel.timestamp is null; id is not set here and
        // stays 0.
        this.timestamp = dlgModel.timestamp.getTime();
        this.isWhitelisted = dlgModel.isWhitelisted;
    }
}
