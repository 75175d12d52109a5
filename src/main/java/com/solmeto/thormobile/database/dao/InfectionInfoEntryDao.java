/*
 * Data access contract for InfectionInfoEntry rows. It offers lookups by file path, by guid, by a
 * set of resolution codes, and for the unsynced and not-processed subsets, plus insert, update,
 * delete by guid and a resolution change by guid.
 */
package com.solmeto.thormobile.database.dao;

import com.solmeto.thormobile.database.entity.InfectionInfoEntry;

import java.util.List;

public interface InfectionInfoEntryDao {
    List<InfectionInfoEntry> getAllByFilePath(String filePath);

    List<InfectionInfoEntry> getAllByResolution(int[] resolutionTypes);

    void insert(InfectionInfoEntry infectionInfoEntry);

    void update(InfectionInfoEntry infectionInfoEntry);

    void deleteInfection(String guid);

    void updateResolution(String guid, int resolution);

    InfectionInfoEntry getByGuid(String guid);

    List<InfectionInfoEntry> getAll();

    List<InfectionInfoEntry> getAllUnSynced();

    List<InfectionInfoEntry> getNotProcessedInfections();
}
