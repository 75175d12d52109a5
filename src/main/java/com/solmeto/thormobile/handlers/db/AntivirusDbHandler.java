/*
 * Converts between the infection DAO's rows and the shapes callers use. Writes wrap an
 * AvInfectionCmd in a new InfectionInfoEntry. Reads turn rows back into AvInfectionCmd lists for
 * syncing, InfectionModel lists for the screens, or AVPolicyAction exclusions for the scanner.
 * Filtering by resolution, file path, GUID, processed and synced state is left to the DAO; this
 * class only maps fields and derives display names and exclusion values.
 */
package com.solmeto.thormobile.handlers.db;

import android.content.Context;

import com.solmeto.thormobile.database.dao.InfectionInfoEntryDao;
import com.solmeto.thormobile.database.entity.InfectionInfoEntry;
import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;
import com.solmeto.thormobile.domain.antivirus.enums.AVFileType;
import com.solmeto.thormobile.domain.antivirus.enums.AVPolicyActionTargetType;
import com.solmeto.thormobile.domain.antivirus.enums.AVPolicyActionType;
import com.solmeto.thormobile.domain.antivirus.enums.AVResolutionType;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.handlers.db.IAntivirusDbHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The local infection records, handed out as AvInfectionCmd for syncing and as InfectionModel for
 * the screens.
 */
public class AntivirusDbHandler implements IAntivirusDbHandler {
    private final Context mAppContext;
    private final InfectionInfoEntryDao mInfectionInfoEntryDao;

    public AntivirusDbHandler(Context appContext, InfectionInfoEntryDao infectionInfoEntryDao) {
        mAppContext = appContext;
        mInfectionInfoEntryDao = infectionInfoEntryDao;
    }

    @Override
    public void add(AvInfectionCmd cmd) {
        mInfectionInfoEntryDao.insert(new InfectionInfoEntry(cmd));
    }

    /**
     * The row is matched on cmd.id.
     */
    @Override
    public void update(AvInfectionCmd cmd) {
        mInfectionInfoEntryDao.update(new InfectionInfoEntry(cmd));
    }

    @Override
    public void deleteInfection(String uuid) {
        // Both this and updateResolution address rows by their uuid string, not by the numeric id
        // that update matches on.
        mInfectionInfoEntryDao.deleteInfection(uuid);
    }

    @Override
    public void updateResolution(String uuid, int resolution) {
        mInfectionInfoEntryDao.updateResolution(uuid, resolution);
    }

    @Override
    public List<AvInfectionCmd> getAll() {
        return toCmds(mInfectionInfoEntryDao.getAll());
    }

    /**
     * For an installed app the shown name is its label (processName) and filePath holds the
     * package name; for a file it is the last part of the path.
     */
    @Override
    public List<InfectionModel> getAllInfectionModels(int[] resolutions) {
        // Each call builds a new list; no matching row gives an empty list.
        List<InfectionModel> models = new ArrayList<>();

        for (InfectionInfoEntry entry : mInfectionInfoEntryDao.getAllByResolution(resolutions)) {
            InfectionModel model = new InfectionModel();
            model.id = entry.id;
            model.fileType = entry.fileType;
            model.infectionGuid = entry.infectionGuid;
            // A file row with a null path gets a null fileName rather than an exception.
            model.fileName = getDisplayName(entry);
            model.filePath = entry.filePath;
            model.threatName = entry.name;
            model.threatType = entry.type;
            // The stored timestamp becomes a fresh Date for each model.
            model.timestamp = new Date(entry.timestamp);
            models.add(model);
        }

        return models;
    }

    @Override
    public List<AvInfectionCmd> getAllByFilePath(String filePath) {
        return toCmds(mInfectionInfoEntryDao.getAllByFilePath(filePath));
    }

    /**
     * Null when no record has this id.
     */
    @Override
    public AvInfectionCmd getByGuid(String infectionGuid) {
        InfectionInfoEntry entry = mInfectionInfoEntryDao.getByGuid(infectionGuid);
        // AntivirusHandler.getRecord turns this null into an IllegalArgumentException.
        return entry != null ? entry.toInfectionInfoCmd() : null;
    }

    /**
     * The records not processed yet, e.g. commands merged from the server.
     */
    @Override
    public List<AvInfectionCmd> getPendingCmds() {
        return toCmds(mInfectionInfoEntryDao.getNotProcessedInfections());
    }

    @Override
    public List<AvInfectionCmd> getUnSyncedCmds() {
        return toCmds(mInfectionInfoEntryDao.getAllUnSynced());
    }

    /**
     * Excluded and exclude-pending records as exclusion actions on the file name, or on the
     * package name for an installed app, the form the scanner looks up.
     */
    @Override
    public List<AVPolicyAction> getExclusions() {
        List<AVPolicyAction> exclusions = new ArrayList<>();
        // The same two resolutions AntivirusHandler uses for getAllExclusions, so the exclusions
        // handed to a scan match the records that list shows, apart from rows without a path.
        int[] resolutions = {AVResolutionType.ExcludePending, AVResolutionType.Excluded};

        for (InfectionInfoEntry entry : mInfectionInfoEntryDao.getAllByResolution(resolutions)) {
            // A row without a path has nothing to exclude by, and new File(null) would throw a
            // NullPointerException.
            if (entry.filePath == null) {
                continue;
            }

            // Example: an app row with filePath com.example.app gives com.example.app, while a
            // file row with /sdcard/Download/x.apk gives x.apk; both go out with target type
            // FileName.
            String value = entry.fileType == AVFileType.AndroidApp
                    ? entry.filePath
                    : new File(entry.filePath).getName();

            exclusions.add(new AVPolicyAction(value, AVPolicyActionType.Exclusion,
                    AVPolicyActionTargetType.FileName));
        }

        return exclusions;
    }

    private static String getDisplayName(InfectionInfoEntry entry) {
        // Apps show processName even when it is null; the path check below applies only to files.
        if (entry.fileType == AVFileType.AndroidApp) {
            return entry.processName;
        }
        return entry.filePath != null ? new File(entry.filePath).getName() : null;
    }

    /**
     * Maps each row through toInfectionInfoCmd in order; an empty row list gives an empty list.
     */
    private static List<AvInfectionCmd> toCmds(List<InfectionInfoEntry> entries) {
        List<AvInfectionCmd> cmds = new ArrayList<>();

        for (InfectionInfoEntry entry : entries) {
            cmds.add(entry.toInfectionInfoCmd());
        }

        return cmds;
    }
}
