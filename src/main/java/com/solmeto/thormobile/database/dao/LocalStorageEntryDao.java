/*
 * Key-value store contract over LocalStorageEntry: insert, update, delete and fetch by key name,
 * and list every entry.
 */
package com.solmeto.thormobile.database.dao;

import com.solmeto.thormobile.database.entity.LocalStorageEntry;

import java.util.List;

public interface LocalStorageEntryDao {
    void insert(LocalStorageEntry localStorageEntry);

    void update(LocalStorageEntry localStorageEntry);

    void deleteEntry(String keyName);

    LocalStorageEntry getEntry(String keyName);

    List<LocalStorageEntry> getAll();
}
