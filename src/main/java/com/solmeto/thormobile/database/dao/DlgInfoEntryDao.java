/*
 * Data access contract for DlgInfoEntry rows: insert, set the whitelist flag per domain, prune by
 * timestamp, list all rows, and fetch the domain with the most entries.
 */
package com.solmeto.thormobile.database.dao;

import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;

import java.util.List;

public interface DlgInfoEntryDao {
    void insert(DlgInfoEntry dlgInfoEntry);

    void setIsWhitelisted(String domain, boolean isWhitelisted);

    void deleteOlder(long timestamp);

    List<DlgInfoEntry> getAll();

    DlgModelAggregated getMostBlocked();

}
