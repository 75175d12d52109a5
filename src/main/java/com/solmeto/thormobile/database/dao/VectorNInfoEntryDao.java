/*
 * Storage contract for VectorNInfoEntry rows: list all, insert one, and delete every row.
 */
package com.solmeto.thormobile.database.dao;

import com.solmeto.thormobile.database.entity.VectorNInfoEntry;

import java.util.List;

public interface VectorNInfoEntryDao {
    List<VectorNInfoEntry> getAll();

    void insert(VectorNInfoEntry vectorNInfo);

    void deleteAll();
}
