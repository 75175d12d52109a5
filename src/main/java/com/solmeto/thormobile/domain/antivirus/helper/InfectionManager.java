/*
 * Keeps local infection records in the antivirus database in step with the server. reportInfection
 * turns a scan finding into a record: it reuses an open record for the same path, or refuses when
 * a record for that path is pending, excluded or failed to delete. syncInfectionCmds sends
 * unsynced records, merges the server's pending commands by infection GUID, and then applies
 * delete, exclude and un-exclude requests locally. Each local change clears isSynced, and a
 * successful submit sets it again.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.solmeto.thormobile.coreservice.antivirus.IAntivirusClient;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVCommandType;
import com.solmeto.thormobile.domain.antivirus.enums.AVResolutionType;
import com.solmeto.thormobile.domain.antivirus.enums.AVScanInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVScanProfileType;
import com.solmeto.thormobile.domain.antivirus.enums.AVScanStatus;
import com.solmeto.thormobile.domain.antivirus.enums.AVScanWarnings;
import com.solmeto.thormobile.domain.handlers.db.IAntivirusDbHandler;
import com.solmeto.thormobile.helpers.Logger;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InfectionManager {
    private final Context mAppContext;
    private final IAntivirusDbHandler mAntivirusDbHandler;
    private final IAntivirusClient mAntivirusClient;

    public InfectionManager(Context context, IAntivirusDbHandler antivirusDbHandler,
                            IAntivirusClient client) {
        this.mAppContext = context;
        this.mAntivirusDbHandler = antivirusDbHandler;
        this.mAntivirusClient = client;
    }

    /**
     * Returns true when a record is added or refreshed. Returns false for a null or empty path,
     * for any exception, or when a record on the same path already has resolution DeletePending,
     * ErrorDelete, ExcludePending, RemoveExclusionPending or Excluded.
     */
    public boolean reportInfection(InfectionInfo infection) {
        try {
            if (infection.filePath != null && !infection.filePath.isEmpty()) {
                // True means a new record is added; reusing a record with resolution None sets it
                // false so that record is updated instead.
                boolean isDbStateDirty = true;
                AvInfectionCmd infectionCmd = null;

                // Records whose resolution is in neither group, such as Deleted or FNOTEXIST, are
                // passed over: a path with only [Deleted] gets a new record, while [Deleted, None]
                // reuses the second.
                List<AvInfectionCmd> itemsToReport = mAntivirusDbHandler.getAllByFilePath(infection.filePath);

                // The first record in list order that matches decides the outcome. A record with
                // resolution None is reused and updated in place.
                for (AvInfectionCmd currentItem : itemsToReport) {
                    if (currentItem.resolution == AVResolutionType.None) {
                        infectionCmd = currentItem;

                        isDbStateDirty = false;

                        break;
                    } else if (currentItem.resolution == AVResolutionType.DeletePending
                            || currentItem.resolution == AVResolutionType.ErrorDelete
                            || currentItem.resolution == AVResolutionType.ExcludePending
                            || currentItem.resolution == AVResolutionType.RemoveExclusionPending
                            || currentItem.resolution == AVResolutionType.Excluded) {
                        return false;
                    }
                }

                if (infectionCmd == null) {
                    infectionCmd = new AvInfectionCmd(infection);

                    // The random GUID is what getAndMergeNewCmds later uses to match server
                    // commands back to this record.
                    infectionCmd.infectionGuid = UUID.randomUUID().toString();
                    infectionCmd.resolution = AVResolutionType.None;
                    infectionCmd.command = AVCommandType.NoCommand;
                    infectionCmd.isRepairable = false;
                    infectionCmd.scanInfo = AVScanInfo.None;
                    infectionCmd.scanProfileType = AVScanProfileType.FullScan;
                    infectionCmd.scanWarning = AVScanWarnings.None;
                    infectionCmd.status = AVScanStatus.Infected;
                    infectionCmd.isRestartRequired = false;
                }

                // set or update state
                infectionCmd.timestamp = new Date();
                // Clearing isSynced marks the record for the next submit, which sets it true again
                // only after the server accepts it.
                infectionCmd.isSynced = false;
                // Set true here as for handled commands; getAndMergeNewCmds sets it false when a
                // server command arrives for the record.
                infectionCmd.isProcessed = true;

                if (isDbStateDirty) {
                    mAntivirusDbHandler.add(infectionCmd);
                } else {
                    mAntivirusDbHandler.update(infectionCmd);
                }

                return true;
            }
        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * The order matters: local changes are sent first, server commands are merged next, and
     * pending commands are applied last. An error in either of the first two steps ends the chain
     * and goes to resultCallback.onError.
     */
    public void syncInfectionCmds(final ResultCallback resultCallback) {

        // Read before the network call; these same objects are marked synced only if the server
        // accepts them, so a failed submit leaves them for the next sync.
        final List<AvInfectionCmd> unSyncedCmds = mAntivirusDbHandler.getUnSyncedCmds();

        submitCommands(unSyncedCmds, new ResultCallback() {
            @Override
            public void onSuccess() {
                getAndMergeNewCmds(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        processCommands(resultCallback);
                    }

                    @Override
                    public void onError(Exception e) {
                        resultCallback.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                resultCallback.onError(e);
            }
        });
    }

    private void processCommands(ResultCallback resultCallback) {
        // Runs on the thread that finishes getAndMergeNewCmds, an AsyncTask background thread, so
        // file deletes and database writes stay off the thread that called syncInfectionCmds.
        List<AvInfectionCmd> cmds = mAntivirusDbHandler.getPendingCmds();

        for (AvInfectionCmd cmd : cmds) {
            try {
                // Only the three cases below are acted on; other resolutions are left unchanged. An
                // exception on one command calls onError and the loop goes on, and onSuccess still
                // follows at the end.
                switch (cmd.resolution) {
                    case AVResolutionType.DeletePending:
                        tryHandleDeleteCmd(cmd);
                        mAntivirusDbHandler.update(cmd);
                        break;
                    case AVResolutionType.ExcludePending:
                        tryHandleExcludeCmd(cmd);
                        mAntivirusDbHandler.update(cmd);
                        break;
                    case AVResolutionType.RemoveExclusionPending:
                        tryHandleRemoveExclusionCmd(cmd);
                        mAntivirusDbHandler.update(cmd);
                        break;
                }
            } catch (Exception e) {
                resultCallback.onError(e);
            }
        }

        resultCallback.onSuccess();
    }

    /**
     * Sets one of three outcomes: FNOTEXIST when the file is gone, Deleted when File.delete
     * succeeds, and ErrorDelete when delete returns false or throws. An ErrorDelete record then
     * makes reportInfection refuse new reports for that path.
     */
    private void tryHandleDeleteCmd(AvInfectionCmd cmd) {
        try {
            File file = new File(cmd.filePath);

            if(!file.exists()) {
                // A missing file gets FNOTEXIST instead of the failure value.
                cmd.resolution = AVResolutionType.FNOTEXIST;
                cmd.isProcessed = true;
                cmd.isSynced = false;

                return;
            }

            boolean result = file.delete();

            if (result) {
                cmd.resolution = AVResolutionType.Deleted;
                cmd.isProcessed = true;
                cmd.isSynced = false;

                return;
            }
        }
        catch (Exception e) {

        }

        cmd.resolution = AVResolutionType.ErrorDelete;
        cmd.isProcessed = true;
        cmd.isSynced = false;
    }

    /**
     * Excluded is one of the resolutions that make reportInfection return false, so later findings
     * on this path are no longer recorded.
     */
    private void tryHandleExcludeCmd(AvInfectionCmd cmd) {
        cmd.resolution = AVResolutionType.Excluded;
        cmd.isProcessed = true;
        cmd.isSynced = false;
    }

    private void tryHandleRemoveExclusionCmd(AvInfectionCmd cmd) {
        // With resolution None again, reportInfection can reuse this record.
        cmd.resolution = AVResolutionType.None;
        cmd.isProcessed = true;
        cmd.isSynced = false;
    }

    private void getAndMergeNewCmds(final ResultCallback resultCallback) {
        // Each server command is matched to a local record by infectionGuid: an unknown GUID adds
        // a new record, while a known one only takes the server's resolution. Both leave
        // isProcessed false until a handler sets it true again.
        mAntivirusClient.getPendingCommands(new ResultCallbackTyped<List<InfectionInfo>>() {
            @Override
            public void onResult(final List<InfectionInfo> result) {
                // The merge runs on the shared background executor of AsyncTask, so
                // resultCallback.onSuccess and the processing after it run there, not on the
                // thread that delivered the result.
                AsyncTask.execute(() -> {
                    for (InfectionInfo command : result) {
                        AvInfectionCmd infCmd = mAntivirusDbHandler.getByGuid(command.infectionGuid);

                        if (infCmd == null) {
                            infCmd = new AvInfectionCmd(command);
                            infCmd.isProcessed = false;
                            infCmd.isSynced = false;

                            mAntivirusDbHandler.add(infCmd);
                        } else {
                            infCmd.resolution = command.resolution;
                            infCmd.isProcessed = false;
                            infCmd.isSynced = false;

                            mAntivirusDbHandler.update(infCmd);
                        }
                    }

                    resultCallback.onSuccess();
                });
            }

            @Override
            public void onError(Exception exception) {
                resultCallback.onError(exception);
            }
        });
    }

    /**
     * Sends the whole list in one call. On success each record is flagged synced and written back
     * before the callback; on error no record is changed.
     */
    private void submitCommands(final List<AvInfectionCmd> cmds, final ResultCallback resultCallback) {
        mAntivirusClient.reportOrUpdateStatistics(cmds, new ResultCallback() {
            @Override
            public void onSuccess() {
                for (AvInfectionCmd cmd : cmds) {
                    cmd.isSynced = true;
                    mAntivirusDbHandler.update(cmd);
                }

                resultCallback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                resultCallback.onError(e);
            }
        });
    }

    /**
     * Sends the list in sublists of at most 100 and calls back once per batch: 250 records go as
     * [0,100), [100,200) and [200,250), so up to three onSuccess or onError calls follow. A null
     * or empty list returns without any callback.
     */
    private void submitCommandsBatch(final List<AvInfectionCmd> cmds, final ResultCallback resultCallback) {
        if (cmds == null || cmds.size() == 0)
            return;

        // Logs each GUID on its own line before sending.
        String cmdList = "Submit commands to server:\n";

        for (AvInfectionCmd cmd : cmds) {
            cmdList += cmd.infectionGuid + "\n";
        }

        Logger.debug(cmdList);

        try {
            // split commands into batches of 100 requests max.
            int itemsCount = cmds.size();

            int batchSize = 100;
            int batchStart = 0;
            int batchEnd;

            while (batchStart < itemsCount) {

                batchEnd = batchStart + batchSize;

                // Clamps the last batch: with 250 items and batchStart 200, batchEnd 300 becomes
                // 250.
                if (batchEnd >= itemsCount) batchEnd = itemsCount;

                // subList is a view of cmds, so the callback updates the same record objects the
                // caller passed in.
                final List<AvInfectionCmd> chunk = cmds.subList(batchStart, batchEnd);

                mAntivirusClient.reportOrUpdateStatistics(chunk, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        for (AvInfectionCmd cmd : chunk) {
                            cmd.isSynced = true;
                            mAntivirusDbHandler.update(cmd);
                        }

                        resultCallback.onSuccess();
                    }

                    @Override
                    public void onError(Exception e) {
                        resultCallback.onError(e);
                    }
                });

                batchStart = batchEnd;
            }
        } catch (Exception ex) {
            Logger.debug("Unable to submit cmds to server " + ex.toString());
        }
    }
}
