/*
 * Declares persistence for antivirus infection commands: adding, updating and deleting them by
 * UUID, changing their resolution, and queries by file path, GUID, pending or unsynced state.
 * Exclusions come back as AVPolicyAction entries.
 */
package com.solmeto.thormobile.domain.handlers.db;

import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;

import java.util.List;

public interface IAntivirusDbHandler {
    void add(AvInfectionCmd cmd);
    void update(AvInfectionCmd cmd);
    void deleteInfection(String uuid);
    void updateResolution(String uuid, int resolution);

    List<AvInfectionCmd> getAll();
    /**
     * Takes an array of resolution codes, so one call can return infections in several resolution
     * states.
     */
    List<InfectionModel> getAllInfectionModels(int[] resolutions);
    List<AvInfectionCmd> getAllByFilePath(String filePath);
    AvInfectionCmd getByGuid(String infectionGuid);
    List<AvInfectionCmd> getPendingCmds();
    List<AvInfectionCmd> getUnSyncedCmds();

    List<AVPolicyAction> getExclusions();
}
