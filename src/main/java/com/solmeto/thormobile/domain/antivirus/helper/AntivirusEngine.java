/*
 * Drives malware scans of external storage files and installed app packages. initialize configures
 * and starts the scanning library, then fetches updates. Each scan call walks its targets on the
 * calling thread and queues one AVTask per file on a new AVExecutor pool sized to the processor
 * count. It then waits for the pool to drain and calls onScanFinished. Findings come back through
 * a scanner listener built for each pool and are mapped by AvMappers before reaching the
 * ScanResultCallback. A volatile stop flag, set through setShouldStopScan, ends the walk loops and
 * shuts the running pools down at once.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.brarilia.mavapi.Mavapi;
import com.brarilia.mavapi.MavapiCallbackData;
import com.brarilia.mavapi.MavapiConfig;
import com.brarilia.mavapi.MavapiMalwareInfo;
import com.brarilia.mavapi.MavapiScanner;
import com.brarilia.mavapi.Updater;
import com.brarilia.mavapi.UpdaterResult;
import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVFileType;
import com.solmeto.thormobile.domain.antivirus.enums.AVPolicyActionTargetType;
import com.solmeto.thormobile.domain.antivirus.enums.AVPolicyActionType;
import com.solmeto.thormobile.helpers.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class AntivirusEngine {

    private final String PRODUCT_CODE = "62609";
    private final Context mAppContext;

    // Filled by the scanning loop while the workers' callbacks read it.
    private Map<String, ApplicationInfo> mApplicationsHash = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each scan stores its new pool here so setShouldStopScan can shut down the one in use; null
     * until that kind of scan first runs.
     */
    private AVExecutor mAppsScanExecutor;
    private AVExecutor mFilesScanExecutor;

    /**
     * Volatile so a stop set from another thread is seen by the scanning loop. It stays set until
     * false is passed, so a scan started while it is true ends on its first loop pass.
     */
    private volatile boolean mShouldStopScan;

    public AntivirusEngine(Context context)
    {
        mAppContext = context;
    }

    public void initialize()
    {
        // Adware and PUA detection are enabled; the other four listed categories are disabled.
        MavapiConfig mavapiConfig = new MavapiConfig.Builder(mAppContext)
                .setDetectAdspy(false)
                .setDetectAdware(true)
                .setDetectAppl(false)
                .setDetectPfs(false)
                .setDetectPua(true)
                .setDetectSpr(false)
                .setProductCode(PRODUCT_CODE)
                .build();

        boolean mavapiInitialized = Mavapi.initialize(mAppContext, mavapiConfig);

        if (!mavapiInitialized) {
            // Mavapi initialization error
            return;
        }

        update();
    }

    public void update()
    {
        Updater updater = new Updater();
        UpdaterResult updateResult = updater.download();
        // update performed
        if (updateResult != UpdaterResult.UP_TO_DATE) {

        }
    }

    public void setShouldStopScan(boolean shouldStop)
    {
        this.mShouldStopScan = shouldStop;

        if (mShouldStopScan)
        {
            if (mFilesScanExecutor != null) {
                // forceShutdownExecutor drops queued scans, interrupts the workers and also sets
                // the interrupt flag of the thread calling this method.
                forceShutdownExecutor(mFilesScanExecutor);
            }

            if (mAppsScanExecutor != null) {
                forceShutdownExecutor(mAppsScanExecutor);
            }
        }
    }

    public void scanFiles(final List<AVPolicyAction> policyActions, final ScanResultCallback scanResultCallback)
    {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        // With no external storage directory the method returns without calling onScanFinished.
        if (externalStorageDirectory == null)
            return;

        mFilesScanExecutor = getAvFilesExecutor(scanResultCallback);

        Stack<File> directories = new Stack<>();

        // Walks the tree depth first with an explicit stack instead of recursion; the last child
        // listed is popped first.
        directories.push(new File(externalStorageDirectory.getAbsolutePath()));

        try {
            while (!directories.empty())
            {
                if (mShouldStopScan)
                {
                    forceShutdownExecutor(mFilesScanExecutor);

                    break;
                }

                File currentFile = directories.pop();

                // Matching uses List.contains, so it relies on AVPolicyAction equality; a matching
                // directory is skipped before it is listed, so its whole subtree is left out.
                if (policyActions.contains(new AVPolicyAction(currentFile.getName(), AVPolicyActionType.Exclusion,
                        AVPolicyActionTargetType.FileName)))
                    continue;

                if (currentFile.isDirectory())
                {
                    // list() returns null for a directory that cannot be read, which is then
                    // skipped along with its contents.
                    String[] subDirectories = currentFile.list();

                    if (subDirectories != null)
                    {
                        for (String subDirectory : subDirectories)
                        {
                            directories.push(new File(currentFile, subDirectory));
                        }
                    }
                }
                else
                {
                    // scan current file
                    AVTask scanTask = new AVTask(currentFile.getAbsolutePath());
                    scanTask.setScanExecutor(mFilesScanExecutor);

                    // The queue is unbounded, so execute does not block; once a stop has shut the
                    // pool down, execute throws RejectedExecutionException, which the catch below
                    // logs.
                    mFilesScanExecutor.execute(scanTask);

                }
            }
        } catch (Exception e) {
            Logger.debug("AV: Scan files error: " + e.getMessage());
        }

        // Waits until the queued scans end. onScanFinished fires even after a stop or a caught
        // error.
        shutdownExecutor(mFilesScanExecutor);

        scanResultCallback.onScanFinished();
    }

    /**
     * Same flow as scanFiles over installed packages: the sourceDir file of each package is
     * queued, and the listener maps findings back to the package through mApplicationsHash.
     */
    public void scanApps(final List<AVPolicyAction> policyActions, final ScanResultCallback scanResultCallback)
    {
        mAppsScanExecutor = getAvAppsExecutor(scanResultCallback);

        // Cleared first so a finding cannot be matched to an app from an earlier scan.
        mApplicationsHash.clear();

        PackageManager pm = mAppContext.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        try {
            for (ApplicationInfo packageInfo : packages) {

                if (mShouldStopScan)
                {
                    forceShutdownExecutor(mAppsScanExecutor);

                    break;
                }

                // Recorded before the exclusion check, so excluded apps are in the map even though
                // they are not scanned.
                mApplicationsHash.put(packageInfo.sourceDir, packageInfo);

                // A package is excluded when the policy list holds an action equal to its package
                // name with types Exclusion and FileName.
                if (policyActions.contains(new AVPolicyAction(packageInfo.packageName, AVPolicyActionType.Exclusion,
                        AVPolicyActionTargetType.FileName)))
                    continue;

                AVTask scanAppTask = new AVTask(packageInfo.sourceDir);
                scanAppTask.setScanExecutor(mAppsScanExecutor);

                mAppsScanExecutor.submit(scanAppTask);
            }
        }
        catch (Exception e)
        {
            Logger.debug("AV: Scan apps error: " + e.getMessage());
        }

        shutdownExecutor(mAppsScanExecutor);

        scanResultCallback.onScanFinished();
    }

    /**
     * shutdown lets queued scans finish but refuses new ones. If the waiting thread is
     * interrupted, including by an earlier forceShutdownExecutor on that thread, the pool is
     * stopped at once and the interrupt flag is restored.
     */
    private void shutdownExecutor(AVExecutor executor)
    {
        executor.shutdown();

        try
        {
            // Waits for every queued scan, however long they take; a stop ends the pool sooner.
            // Only a pool that could start no worker (no scanner could be made) never runs its
            // queue, so that queue is then dropped.
            while (!executor.awaitTermination(60L, TimeUnit.SECONDS))
            {
                if (executor.getPoolSize() == 0)
                    executor.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            executor.shutdownNow();

            Thread.currentThread().interrupt();
        }
    }

    private void forceShutdownExecutor(AVExecutor executor)
    {
        // Drops tasks still queued and interrupts running workers; a worker that has not yet
        // reached doScanning skips its scan.
        executor.shutdownNow();

        // With this flag set, the calling thread's next blocking wait, such as awaitTermination in
        // shutdownExecutor, throws InterruptedException instead of waiting, unless the pool has
        // already terminated.
        Thread.currentThread().interrupt();
    }

    private AVExecutor getAvFilesExecutor(final ScanResultCallback scanResultCallback)
    {
        // One worker, and so one scanner, per available processor; on 8 processors up to 8 files
        // are scanned at once.
        final int threadsCount = Runtime.getRuntime().availableProcessors();

        return new AVExecutor(threadsCount, new MavapiScanner.ScannerListener()
        {
            @Override
            public void onScanComplete(MavapiCallbackData mavapiCallbackData)
            {
                ArrayList<MavapiMalwareInfo> malwareInfo = mavapiCallbackData.getMalwareInfos();
                // A non-null but empty list still reports nothing, since the mapper then returns
                // null.
                if (malwareInfo != null)
                {
                    // File findings keep the scanned path and get an empty process name with type
                    // Regular.
                    InfectionInfo infectionInfo = AvMappers.mapMavapiMalwareInfoToAvInfectionInfo(
                            malwareInfo, mavapiCallbackData.getFilePath(), "", AVFileType.Regular);

                    if (infectionInfo != null)
                        scanResultCallback.onInfectionFound(infectionInfo);
                }
            }

            @Override
            public void onScanError(MavapiCallbackData mavapiCallbackData)
            {
                scanResultCallback.onScanError();
            }
        });
    }

    private AVExecutor getAvAppsExecutor(final ScanResultCallback scanResultCallback)
    {
        final int threadsCount = Runtime.getRuntime().availableProcessors();

        return new AVExecutor(threadsCount, new MavapiScanner.ScannerListener() {

            @Override
            public void onScanComplete(MavapiCallbackData mavapiCallbackData) {

                ArrayList<MavapiMalwareInfo> malwareInfo = mavapiCallbackData.getMalwareInfos();

                if (malwareInfo != null)
                {
                    // The lookup hits only when the reported path equals the queued sourceDir
                    // string; a miss drops the finding.
                    ApplicationInfo packageInfo = mApplicationsHash.get(mavapiCallbackData.getFilePath());

                    if (packageInfo == null) return;

                    String appName = packageInfo.loadLabel(mAppContext.getPackageManager()).toString();

                    // Reported under the package name instead of the file path, with file type
                    // AndroidApp so the mapper keeps the app label.
                    InfectionInfo infectionInfo = AvMappers.mapMavapiMalwareInfoToAvInfectionInfo(
                            malwareInfo, packageInfo.packageName, appName, AVFileType.AndroidApp);

                    if (infectionInfo != null)
                        scanResultCallback.onInfectionFound(infectionInfo);
                }
            }

            @Override
            public void onScanError(MavapiCallbackData mavapiCallbackData) {
                scanResultCallback.onScanError();
            }
        });
    }
}
