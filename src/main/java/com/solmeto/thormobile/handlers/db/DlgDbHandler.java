/*
 * Stores and reads the blocked-domain history through the DAO. Each blocked domain is inserted as
 * a row built from a DlgModel, and reads copy rows back into DlgModel objects with a Date
 * timestamp. The whitelist flag, the most-blocked aggregate and age-based pruning are delegated to
 * DAO queries.
 */
package com.solmeto.thormobile.handlers.db;

import com.solmeto.thormobile.database.dao.DlgInfoEntryDao;
import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.domain.handlers.db.IDlgDbHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The local history of blocked domains.
 */
public class DlgDbHandler implements IDlgDbHandler {
    private final DlgInfoEntryDao mDlgInfoEntryDao;

    public DlgDbHandler(DlgInfoEntryDao dlgInfoEntryDao) {
        mDlgInfoEntryDao = dlgInfoEntryDao;
    }

    @Override
    public void add(DlgModel dlgModel) {
        mDlgInfoEntryDao.insert(new DlgInfoEntry(dlgModel));
    }

    /**
     * Newest entries first.
     */
    @Override
    public List<DlgModel> getAll() {
        List<DlgModel> models = new ArrayList<>();

        // A fresh DlgModel per row, in the DAO's order; an empty history gives an empty list.
        for (DlgInfoEntry entry : mDlgInfoEntryDao.getAll()) {
            DlgModel model = new DlgModel();
            model.id = entry.id;
            model.domain = entry.domain;
            model.threatType = entry.threatType;
            model.timestamp = new Date(entry.timestamp);
            model.isWhitelisted = entry.isWhitelisted;
            models.add(model);
        }

        return models;
    }

    /**
     * Null when the history is empty.
     */
    @Override
    public DlgModelAggregated getMostBlocked() {
        return mDlgInfoEntryDao.getMostBlocked();
    }

    @Override
    public void setIsWhitelisted(String domain, boolean isWhitelisted) {
        // Keyed by the domain text, not by row id.
        mDlgInfoEntryDao.setIsWhitelisted(domain, isWhitelisted);
    }

    /**
     * Deletes the entries older than the given number of days before now.
     */
    @Override
    public void deleteOlderHistory(int days) {
        // Example: days 30 gives a cutoff 2,592,000,000 ms before now; days 0 makes the cutoff
        // now, and a negative count puts it in the future.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        mDlgInfoEntryDao.deleteOlder(cutoff);
    }
}
