package com.solmeto.thormobile.handlers;

import android.content.Context;

import com.solmeto.thormobile.coreservice.antivirus.IAntivirusClient;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVEngineStatus;
import com.solmeto.thormobile.domain.antivirus.enums.AVResolutionType;
import com.solmeto.thormobile.domain.antivirus.helper.AntivirusEngine;
import com.solmeto.thormobile.domain.antivirus.helper.InfectionManager;
import com.solmeto.thormobile.domain.antivirus.helper.ScanResultCallback;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.db.IAntivirusDbHandler;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.services.AntivirusJobService;
import com.solmeto.thormobile.services.JobServiceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the on-device scans through AntivirusEngine, keeps the infection records through
 * InfectionManager and the antivirus database, and schedules the antivirus job (job id 3) that
 * syncs the records with the server. User actions on a record are applied at once, the way
 * InfectionManager applies a server command: final resolution, processed, not yet synced.
 */
public class AntivirusHandler implements IAntivirusHandler {

    /**
     * Records still needing action: none taken yet, a pending removal of an exclusion or a pending
     * delete, or a failed delete.
     */
    private static final int[] INFECTION_RESOLUTIONS = {
            AVResolutionType.None,
            AVResolutionType.RemoveExclusionPending,
            AVResolutionType.DeletePending,
            AVResolutionType.ErrorDelete};

    private static final int[] EXCLUSION_RESOLUTIONS = {
            AVResolutionType.ExcludePending,
            AVResolutionType.Excluded};

    private final Context mAppContext;
    private final IAntivirusDbHandler mAntivirusDbHandler;
    private final IPolicyHandler mPolicyHandler;
    private final InfectionManager mInfectionManager;
    private final AntivirusEngine mAntivirusEngine;

    private final List<IAntivirusListener> mAntivirusListeners = new CopyOnWriteArrayList<>();

    /**
     * Guards the engine status changes, so a stop request can't slip in between a scan's start and
     * its status.
     */
    private final Object mStatusLock = new Object();
    private volatile int mEngineStatus = AVEngineStatus.Idle;

    /**
     * The interval last passed to start by reschedule; 0 until reschedule first runs.
     */
    private long currentJobTimeSpan;

    public AntivirusHandler(Context context,
                            IAntivirusDbHandler antivirusDbHandler,
                            IAntivirusClient antivirusClient,
                            IPolicyHandler policyHandler) {
        mAppContext = context;
        mAntivirusDbHandler = antivirusDbHandler;
        mPolicyHandler = policyHandler;
        mInfectionManager = new InfectionManager(context, antivirusDbHandler, antivirusClient);
        mAntivirusEngine = new AntivirusEngine(context);
    }

    @Override
    public void initialize() {
        mAntivirusEngine.initialize();
    }

    @Override
    public void update() {
        mAntivirusEngine.update();
    }

    @Override
    public void start(long interval) {
        JobServiceHelper.scheduleJob(mAppContext, AntivirusJobService.class, interval, AntivirusJobService.JOB_ID);
    }

    @Override
    public void stop() {
        JobServiceHelper.cancelJob(mAppContext, AntivirusJobService.JOB_ID);
    }

    @Override
    public void reschedule(long newInterval) {
        // Same rule as the license and policy jobs: a scheduled job keeps its schedule unless the
        // interval changed.
        if (JobServiceHelper.isJobRunning(mAppContext, AntivirusJobService.JOB_ID)) {
            if (currentJobTimeSpan != newInterval) {
                stop();
                currentJobTimeSpan = newInterval;
                start(currentJobTimeSpan);
            }
        } else {
            currentJobTimeSpan = newInterval;
            start(currentJobTimeSpan);
        }
    }

    /**
     * Blocks until the files and the installed apps are scanned, or the scan is stopped. A call
     * while another scan runs returns at once.
     */
    @Override
    public void startScan() {
        synchronized (mStatusLock) {
            if (mEngineStatus != AVEngineStatus.Idle) {
                Logger.debug("AV: a scan is already running.");
                return;
            }
            mAntivirusEngine.setShouldStopScan(false);
            mEngineStatus = AVEngineStatus.Scanning;
        }

        // Policy exclusions first, then the records the user excluded. The policy's own list is
        // not changed.
        List<AVPolicyAction> exclusions = new ArrayList<>(mPolicyHandler.getExclusions());
        exclusions.addAll(mAntivirusDbHandler.getExclusions());

        ScanResultCallback scanResultCallback = new ScanResultCallback() {
            @Override
            public void onInfectionFound(InfectionInfo infectionInfo) {
                if (mInfectionManager.reportInfection(infectionInfo)) {
                    notifyInfectionFound();
                }
            }

            @Override
            public void onScanError() {
                Logger.debug("AV: a file could not be scanned.");
            }

            @Override
            public void onScanFinished() {
                // Called once by each of the two scans; listeners are told once at the end.
            }
        };

        boolean canceled;
        try {
            mAntivirusEngine.scanFiles(exclusions, scanResultCallback);
            mAntivirusEngine.scanApps(exclusions, scanResultCallback);
        } finally {
            synchronized (mStatusLock) {
                canceled = mEngineStatus == AVEngineStatus.Canceling;
                mAntivirusEngine.setShouldStopScan(false);
                mEngineStatus = AVEngineStatus.Idle;
            }
        }

        if (canceled) {
            // The engine interrupts the scanning thread to stop its pools; that interrupt is
            // not meant for the caller.
            Thread.interrupted();
        }

        notifyScanFinished();
    }

    @Override
    public void stopScan() {
        synchronized (mStatusLock) {
            if (mEngineStatus != AVEngineStatus.Scanning) {
                return;
            }
            mEngineStatus = AVEngineStatus.Canceling;

            boolean wasInterrupted = Thread.currentThread().isInterrupted();
            mAntivirusEngine.setShouldStopScan(true);
            // The engine also interrupts the thread that asks for the stop; the caller is not
            // the scan, so its state is put back.
            if (!wasInterrupted) {
                Thread.interrupted();
            }
        }
    }

    @Override
    public int getAVEngineStatus() {
        return mEngineStatus;
    }

    @Override
    public List<InfectionModel> getAllInfections() {
        return mAntivirusDbHandler.getAllInfectionModels(INFECTION_RESOLUTIONS);
    }

    @Override
    public List<InfectionModel> getAllExclusions() {
        return mAntivirusDbHandler.getAllInfectionModels(EXCLUSION_RESOLUTIONS);
    }

    /**
     * Callers pass the record's infection GUID.
     */
    @Override
    public void excludeInfection(String infectionGuid) {
        setResolution(getRecord(infectionGuid), AVResolutionType.Excluded);
    }

    /**
     * With resolution None again, a later scan that finds the file reuses this record.
     */
    @Override
    public void removeExclusion(String infectionGuid, String filePath) {
        setResolution(getRecord(infectionGuid), AVResolutionType.None);
    }

    /**
     * A file that no longer exists is recorded as FNOTEXIST and one that can't be deleted as
     * ErrorDelete; both end in an exception saying so.
     */
    @Override
    public void deleteInfection(String infectionGuid, String filePath) throws Exception {
        AvInfectionCmd infectionCmd = getRecord(infectionGuid);
        File file = new File(filePath);

        if (!file.exists()) {
            setResolution(infectionCmd, AVResolutionType.FNOTEXIST);
            throw new FileNotFoundException("File no longer exists: " + filePath);
        }

        if (!file.delete()) {
            setResolution(infectionCmd, AVResolutionType.ErrorDelete);
            throw new IOException("Unable to delete file: " + filePath);
        }

        setResolution(infectionCmd, AVResolutionType.Deleted);
    }

    /**
     * The app was removed by the system uninstaller, so its record counts as deleted.
     */
    @Override
    public void setUninstalledInfection(String infectionGuid) {
        setResolution(getRecord(infectionGuid), AVResolutionType.Deleted);
    }

    @Override
    public void syncCmds() {
        mInfectionManager.syncInfectionCmds(new ResultCallback() {
            @Override
            public void onSuccess() {
                // Server commands may have changed records.
                notifyResolutionChanged();
            }

            @Override
            public void onError(Exception ex) {
                Logger.debug("AV: sync commands error: " + ex);
            }
        });
    }

    private AvInfectionCmd getRecord(String infectionGuid) {
        AvInfectionCmd infectionCmd = mAntivirusDbHandler.getByGuid(infectionGuid);

        if (infectionCmd == null) {
            throw new IllegalArgumentException("Unknown infection: " + infectionGuid);
        }

        return infectionCmd;
    }

    /**
     * Marked processed and not synced, so the next sync sends the new resolution.
     */
    private void setResolution(AvInfectionCmd infectionCmd, int resolution) {
        infectionCmd.resolution = resolution;
        infectionCmd.isProcessed = true;
        infectionCmd.isSynced = false;

        mAntivirusDbHandler.update(infectionCmd);

        notifyResolutionChanged();
    }

    private void notifyInfectionFound() {
        for (IAntivirusListener listener : mAntivirusListeners) {
            listener.onInfectionFound();
        }
    }

    private void notifyResolutionChanged() {
        for (IAntivirusListener listener : mAntivirusListeners) {
            listener.onResolutionChanged();
        }
    }

    private void notifyScanFinished() {
        for (IAntivirusListener listener : mAntivirusListeners) {
            listener.onScanFinished();
        }
    }

    @Override
    public void addListener(IAntivirusListener listener) {
        if (!mAntivirusListeners.contains(listener))
            mAntivirusListeners.add(listener);
    }

    @Override
    public void removeListener(IAntivirusListener listener) {
        mAntivirusListeners.remove(listener);
    }
}
