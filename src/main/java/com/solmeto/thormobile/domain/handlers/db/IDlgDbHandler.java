/*
 * Declares storage of blocked-domain records: adding entries, listing them, the most-blocked
 * aggregate, whitelist flags per domain and pruning history older than a day count.
 */
package com.solmeto.thormobile.domain.handlers.db;

import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;

import java.util.List;

public interface IDlgDbHandler {
    void add(DlgModel dlgModel);
    List<DlgModel> getAll();
    DlgModelAggregated getMostBlocked();
    void setIsWhitelisted(String domain, boolean isWhitelisted);
    void deleteOlderHistory(int days);
}
