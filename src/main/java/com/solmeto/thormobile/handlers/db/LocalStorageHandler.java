package com.solmeto.thormobile.handlers.db;

import com.solmeto.thormobile.database.dao.LocalStorageEntryDao;
import com.solmeto.thormobile.database.entity.LocalStorageEntry;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;

/**
 * Keeps objects in the local storage database as JSON strings, one row per key.
 */
public class LocalStorageHandler implements ILocalStorageHandler {
    private final LocalStorageEntryDao mLocalStorageEntryDao;

    public LocalStorageHandler(LocalStorageEntryDao localStorageEntryDao) {
        mLocalStorageEntryDao = localStorageEntryDao;
    }

    @Override
    public boolean exist(String key) {
        return mLocalStorageEntryDao.getEntry(key) != null;
    }

    /**
     * Inserts the value under a new key, or replaces the value of an existing one.
     */
    @Override
    public <T> void saveObject(String key, T value, Class<T> type) {
        LocalStorageEntry entry = new LocalStorageEntry(key, GsonSerializer.serialize(value, type));

        if (exist(key)) {
            mLocalStorageEntryDao.update(entry);
        } else {
            mLocalStorageEntryDao.insert(entry);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    @Override
    public <T> T getObject(String key, Class<T> type) {
        LocalStorageEntry entry = mLocalStorageEntryDao.getEntry(key);

        if (entry == null || entry.value == null) {
            return null;
        }

        return GsonSerializer.deserialize(entry.value, type);
    }

    @Override
    public void deleteObject(String key) {
        mLocalStorageEntryDao.deleteEntry(key);
    }
}
