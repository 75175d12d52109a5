/*
 * Stores detections through the DAO and reads them back as VectorNModel objects for display,
 * replacing the numeric risk with localized text from string resources. Writes are single inserts,
 * clear asks the DAO to delete all rows, and getAll maps each row in the DAO's order.
 */
package com.solmeto.thormobile.handlers.db;

import android.content.Context;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.database.dao.VectorNInfoEntryDao;
import com.solmeto.thormobile.database.entity.VectorNInfoEntry;
import com.solmeto.thormobile.domain.handlers.db.IVectorNDbHandler;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stored detections. The numeric risk becomes a readable risk level: 300 and above is high,
 * 200 and above is medium, anything lower is low.
 */
public class VectorNDbHandler implements IVectorNDbHandler {
    /**
     * Both bounds are inclusive: risk 200 is medium and 300 is high.
     */
    private static final int RISK_MEDIUM = 200;
    private static final int RISK_HIGH = 300;

    private final Context mAppContext;
    private final VectorNInfoEntryDao mVectorNInfoEntryDao;

    public VectorNDbHandler(Context appContext, VectorNInfoEntryDao vectorNInfoEntryDao) {
        mAppContext = appContext;
        mVectorNInfoEntryDao = vectorNInfoEntryDao;
    }

    @Override
    public void add(VectorNInfo vectorNInfo) {
        mVectorNInfoEntryDao.insert(new VectorNInfoEntry(vectorNInfo));
    }

    @Override
    public void clear() {
        mVectorNInfoEntryDao.deleteAll();
    }

    /**
     * Newest detections first.
     */
    @Override
    public List<VectorNModel> getAll() {
        List<VectorNModel> models = new ArrayList<>();

        // An empty table gives an empty list.
        for (VectorNInfoEntry entry : mVectorNInfoEntryDao.getAll()) {
            VectorNModel model = new VectorNModel();
            model.id = entry.id;
            model.pattern = entry.pattern;
            model.riskLevel = getRiskLevel(entry.risk);
            model.count = entry.count;
            model.timestamp = new Date(entry.timestamp);
            models.add(model);
        }

        return models;
    }

    private String getRiskLevel(int risk) {
        // The high check must come first, since every risk of 300 or more also passes the medium
        // test. Example: 250 fails the first test and passes the second, giving medium; 199 and
        // any negative risk fall through to low.
        if (risk >= RISK_HIGH) {
            return mAppContext.getString(R.string.vectorNRisk_high);
        } else if (risk >= RISK_MEDIUM) {
            return mAppContext.getString(R.string.vectorNRisk_medium);
        }
        return mAppContext.getString(R.string.vectorNRisk_low);
    }
}
