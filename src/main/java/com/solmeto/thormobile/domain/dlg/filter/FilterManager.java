/*
 * Keeps a domain Filter built from a file in the app's external files directory and refreshes it
 * from the server. checkForUpdate claims mIsChecking, then on a background task loads the local
 * file if nothing is in memory. It then gets the current DownloadInfo from IDlgClient and compares
 * its checksum with the MD5 kept in local storage. When they differ or the file is missing, it
 * downloads to a temporary name through DownloadManager; downloadReceiver verifies the bytes,
 * swaps in the new Filter and file, and reports through the stored callback.
 */
package com.solmeto.thormobile.domain.dlg.filter;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.dlg.IDlgClient;
import com.solmeto.thormobile.domain.dlg.DownloadInfo;
import com.solmeto.thormobile.domain.dlg.enums.DLGFilterType;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FilterManager {
    /**
     * Local storage keys for the accepted filter's Base64 MD5 and its byte size, written after a
     * verified download.
     */
    private static final String FILTER_MD5_STORAGE_KEY = "FILTER_MD5";
    private static final String FILTER_SIZE_STORAGE_KEY = "FILTER_SIZE";
    final ILocalStorageHandler mLocalStorageHandler;
    private final IDlgClient mDlgClient;
    private final Context mAppContext;
    /**
     * Id of the pending DownloadManager request; the receiver ignores completions for any other
     * id.
     */
    private long mDownloadId;
    private String mExpectedChecksum;
    private Filter mFilter;
    /**
     * Callback of the latest checkForUpdate call; onSuccess and onError report to it and do
     * nothing when it is null.
     */
    private ResultCallback mResultCallback;

    /**
     * True from the start of a check until one of its completion paths resets it; while it is
     * true, further checkForUpdate calls return at once.
     */
    boolean mIsChecking;

    public FilterManager(Context appContext, ILocalStorageHandler localStorageHandler, IDlgClient dlgClient) {
        mAppContext = appContext;
        mLocalStorageHandler = localStorageHandler;
        mDlgClient = dlgClient;
    }

    /**
     * Returns false when no filter is loaded yet; a true answer may be a false positive of the
     * filter.
     */
    public boolean isDomainInfected(String domain) {
        if (mFilter == null)
            return false;
        return mFilter.contains(domain);
    }

    public void checkForUpdate(ResultCallback resultCallback) {
        Logger.debug("Check for filter update.");
        if (mIsChecking) {
            Logger.debug("Filter is checking");
            return;
        }

        // A second test under the class-wide lock, which is shared by all instances, lets only one
        // caller claim the flag if two pass the unlocked test together.
        synchronized (FilterManager.class) {
            if (mIsChecking) return;
            mIsChecking = true;
        }

        mResultCallback = resultCallback;
        AsyncTask.execute(() -> {
            try {

                // Loads the file already on disk first so lookups work before the server answers;
                // the callback may then get onSuccess here and again after the update check.
                if (mFilter == null) {
                    if (loadFilter()) {
                        onSuccess();
                    }
                }

                Logger.debug("Check filter update.");
                mDlgClient.getFilterDownloadInfo(DLGFilterType.DefaultFilter, new ResultCallbackTyped<DownloadInfo>() {
                    @Override
                    public void onResult(DownloadInfo result) {
                        try {
                            Logger.debug(result.toString());
                            String md5 = mLocalStorageHandler.getObject(FILTER_MD5_STORAGE_KEY, String.class);
                            // Downloads when the file is missing, no MD5 is stored, or the server
                            // checksum differs; a null checksum throws here and ends in the catch
                            // below.
                            boolean needsToBeDownloaded = !new File(getFilterPath()).exists() ||
                                    md5 == null || !result.checksum.equals(md5);
                            if (needsToBeDownloaded) {
                                Logger.debug("Download filter");
                                mExpectedChecksum = result.checksum;
                                downloadFile(result.url, getFilterDirName(), getNewFilterName());
                            } else {
                                Logger.debug("No need to download filter. Load it.");
                                if (loadFilter()) {
                                    onSuccess();
                                    mIsChecking = false;
                                } else {
                                    // Inside this anonymous callback, onError resolves to its own
                                    // method below, which reports to resultCallback and resets
                                    // mIsChecking.
                                    onError(new Exception("Filter was unable to be loaded."));
                                }
                            }
                        } catch (Exception e) {
                            Logger.debug(e.toString());
                            resultCallback.onError(e);
                            mIsChecking = false;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.debug(e.toString());
                        resultCallback.onError(e);
                        mIsChecking = false;
                    }
                });

            } catch (Exception e) {
                Logger.debug("Error checking for");
                onError(e);
                mIsChecking = false;
            }
        });
    }

    /**
     * Reads the whole filter file into memory and replaces mFilter, returning false instead of
     * throwing. A missing file fails on opening, and an empty one fails in the Filter constructor.
     */
    final synchronized boolean loadFilter() {
        try {
            Logger.debug("Try load filter");
            File filterFile = new File(getFilterPath());
            int filterSize = (int) filterFile.length();
            byte[] filterBytes = new byte[filterSize];
            Logger.debug("Created byte array for filter.");
            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(filterFile))) {
                buf.read(filterBytes);
            }

            // Keep this rate equal to the one in downloadReceiver so both paths derive the same
            // probe count for the same bytes.
            mFilter = new Filter(filterBytes, 0.001f);
            return true;

        } catch (Exception e) {
            Logger.debug("Error loading filter: " + e.toString());
            return false;
        }
    }

    /**
     * Registered anew by each downloadFile call; it acts only when the broadcast's id matches
     * mDownloadId, and then unregisters itself.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AsyncTask.execute(() -> {
                try {
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (mDownloadId == referenceId) {
                        Logger.debug("Download finished!");
                        mAppContext.unregisterReceiver(this);
                        File oldFilter = new File(getFilterPath());
                        File newFilter = new File(getNewFilterPath());

                        int filterSize = (int) newFilter.length();
                        byte[] filterBytes = new byte[filterSize];
                        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(newFilter))) {
                            buf.read(filterBytes);
                        }

                        String md5 = getMd5(filterBytes);
                        // Compares the Base64 MD5 text with the server checksum. On a mismatch or
                        // hashing failure, the temporary file is deleted and the current filter
                        // file and mFilter stay as they were.
                        if (md5 == null || !md5.equals(mExpectedChecksum)) {
                            newFilter.delete();
                            throw new Exception("Downloaded filter does not match the expected checksum.");
                        }

                        mFilter = new Filter(filterBytes, 0.001f);

                        // Stores the new MD5 so the next check finds no difference, then replaces
                        // the old file by renaming the temporary one onto its path.
                        mLocalStorageHandler.saveObject(FILTER_MD5_STORAGE_KEY, md5, String.class);
                        mLocalStorageHandler.saveObject(FILTER_SIZE_STORAGE_KEY, filterSize, Integer.class);
                        oldFilter.delete();
                        newFilter.renameTo(oldFilter);

                        onSuccess();
                        mIsChecking = false;
                    }
                } catch (Exception e) {
                    Logger.debug(e.toString());
                    onError(e);
                    mIsChecking = false;
                }
            });
        }
    };

    final void downloadFile(String downloadUrl, String dirForSaving, String fileName) {
        try {
            DownloadManager downloadManager = (DownloadManager) mAppContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadUrl);
            // Saves under the app's external files directory, hidden from the downloads UI and
            // allowed over roaming.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setDestinationInExternalFilesDir(mAppContext, dirForSaving, fileName)
                    .setVisibleInDownloadsUi(false)
                    .setAllowedOverRoaming(true);

            mDownloadId = downloadManager.enqueue(request);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mAppContext.registerReceiver(downloadReceiver, filter);
        } catch (Exception e) {
            Logger.debug(e.toString());
            onError(e);
            mIsChecking = false;
        }
    }

    private static String getMd5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] encodedBytes = md.digest(bytes);
            // Base64.DEFAULT inserts line breaks, so they are stripped to compare the digest as
            // one line; a null result on failure counts as a mismatch in the receiver.
            return Base64.encodeToString(encodedBytes, Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            return null;
        }
    }

    final void onSuccess() {
        if (mResultCallback != null) {
            mResultCallback.onSuccess();
        }
    }

    private void onError(Exception ex) {
        if (mResultCallback != null) {
            mResultCallback.onError(ex);
        }
    }

    final String getFilterDirName() {
        return "Filter";
    }

    final String getFilterPath() {
        return new File(mAppContext.getExternalFilesDir(getFilterDirName()), "thormobilefilter").getPath();
    }

    /**
     * Temporary name in the same directory as the live file, so the rename after verification
     * stays within that directory.
     */
    final String getNewFilterName() {
        return "thormobilefilter-tmp";
    }

    private String getNewFilterPath() {
        return new File(mAppContext.getExternalFilesDir(getFilterDirName()), getNewFilterName()).getPath();
    }
}
