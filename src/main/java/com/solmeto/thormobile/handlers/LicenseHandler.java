/*
 * Keeps the device's license in an in-memory cache backed by local storage under the "LicenseInfo"
 * key, and tells registered listeners when it is replaced. start, stop and reschedule manage a
 * periodic LicenseJobService job under job id 0. checkUpdates re-fetches the license and stores it
 * only when its verification date differs. Activation and trial results are handled on background
 * tasks that either report an error to the caller or pass the new license to setLicense, which
 * stores it, caches it and fires onLicenseActivated or onLicenseChanged. getProductType folds a
 * product list into one type, and reportClientInfoNotification sends a state only when it differs
 * from the last one reported successfully.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.clientinfonotifications.IClientInfoNotificationsClient;
import com.solmeto.thormobile.coreservice.license.ILicenseClient;
import com.solmeto.thormobile.domain.handlers.ILicenseHandler;
import com.solmeto.thormobile.domain.handlers.ISystemInfoHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfoNotification;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.licensing.ProductInfo;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.services.JobServiceHelper;
import com.solmeto.thormobile.services.LicenseJobService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class LicenseHandler implements ILicenseHandler {
    private static final String TAG = "LicenseHandler";
    private final Context mAppContext;
    private final ISystemInfoHandler mSystemInfoHandler;
    private final ILicenseClient mLicenseClient;
    private final IClientInfoNotificationsClient mClientInfoNotificationsClient;
    private final ILocalStorageHandler mLocalStorageHandler;
    /**
     * Listeners in registration order; addListener keeps duplicates out, and every notification
     * walks this list.
     */
    private List<ILicenseListener> mLicenseListeners;
    /**
     * Cached copy of the stored license, filled lazily by getLicense and replaced by setLicense.
     */
    private LicenseInfo mLicenseInfo;
    /**
     * Holds the last activation result that came back without an email, so that
     * activateBatchLicense can complete it.
     */
    private LicenseInfo mBatchLicenseInfo;
    /**
     * Interval last passed to start through reschedule; it is kept only in memory, so it is 0
     * after construction.
     */
    private long currentJobTimeSpan;

    public LicenseHandler(Context context,
                          ILocalStorageHandler localStorageHandler,
                          ILicenseClient licenseClient,
                          ISystemInfoHandler systemInfoHandler,
                          IClientInfoNotificationsClient clientInfoNotificationsClient) {
        mAppContext = context;
        mLocalStorageHandler = localStorageHandler;
        mSystemInfoHandler = systemInfoHandler;
        mLicenseClient = licenseClient;
        mClientInfoNotificationsClient = clientInfoNotificationsClient;

        mLicenseListeners = new ArrayList<>();
    }

    @Override
    public void start(long intervalInMilliseconds) {
        // Job id 0 is the same id that stop cancels and reschedule checks.
        JobServiceHelper.scheduleJob(mAppContext, LicenseJobService.class, intervalInMilliseconds, 0);
    }

    @Override
    public void stop() {
        JobServiceHelper.cancelJob(mAppContext, 0);
    }

    @Override
    public void reschedule(long desiredJobTimeSpan) {
        // A running job is restarted only when the interval differs: running at 3600000 and asked
        // for 3600000 does nothing, but asked for 7200000 it cancels and schedules anew. When no
        // job is running, it is always scheduled.
        boolean jobRunning = JobServiceHelper.isJobRunning(mAppContext, 0);
        if (jobRunning) {
            if (currentJobTimeSpan != desiredJobTimeSpan) {
                stop();
                currentJobTimeSpan = desiredJobTimeSpan;
                start(desiredJobTimeSpan);
            }
        } else {
            currentJobTimeSpan = desiredJobTimeSpan;
            start(desiredJobTimeSpan);
        }
    }

    @Override
    public void checkUpdates() {
        Log.i(TAG, "Check updates!");
        // Refreshes the client info of the stored license before fetching, so a license must
        // already be cached or stored.
        updateClientInfo();

        mLicenseClient.getLicenseInfo(new ResultCallbackTyped<LicenseInfo>() {
            @Override
            public void onResult(LicenseInfo newLicenseInfo) {
                // The result is handled on a background task; a null result or any exception there
                // is only logged.
                AsyncTask.execute(() -> {
                    try {
                        if (newLicenseInfo == null) {
                            Log.e(TAG, "Get license returned null!");
                            return;
                        }

                        LicenseInfo oldLicenseInfo = getLicense();

                        // Stores only when there was no license or the last verified date changed;
                        // with the same date nothing is saved and no listener is notified.
                        if (oldLicenseInfo == null || !Objects.equals(oldLicenseInfo.lastVerifiedDate, newLicenseInfo.lastVerifiedDate)) {
                            // Moving from type 100 to any other type counts as an activation, so
                            // listeners get onLicenseActivated instead of onLicenseChanged.
                            if (oldLicenseInfo != null && oldLicenseInfo.type == 100 && newLicenseInfo.type != 100) {
                                setLicense(newLicenseInfo, true);
                            } else {
                                setLicense(newLicenseInfo, false);
                            }

                            Log.i(TAG, "License changed!");
                        }

                        Log.i(TAG, "New license available: " + newLicenseInfo.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "Get license error: " + e.toString());
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Get license error: " + e.toString());
            }
        });
    }

    @Override
    public void activateLicense(String licenseKeyOrEmail, boolean refreshTimers, final ResultCallback listener) {
        // Builds a fresh request with the current client info and the given key, and carries over
        // the cached email when a license is cached.
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.clientInfo = mSystemInfoHandler.refreshClientInfo();
        licenseInfo.key = licenseKeyOrEmail;
        if (mLicenseInfo != null) {
            licenseInfo.email = mLicenseInfo.email;
        }

        onActivateLicense(licenseInfo, true, listener);
    }

    @Override
    public void activateBatchLicense(String email, final ResultCallback listener) {
        // Works on the object kept by onActivateLicense when a result had no email, so such a
        // result must have come back first; the object is edited in place.
        final LicenseInfo licenseInfo = mBatchLicenseInfo;

        licenseInfo.clientInfo = mSystemInfoHandler.refreshClientInfo();
        licenseInfo.email = email;

        onActivateLicense(licenseInfo, true, listener);
    }

    @Override
    public void activateTrial(String email, final ResultCallback listener) {
        LicenseInfo license = new LicenseInfo();

        license.clientInfo = mSystemInfoHandler.refreshClientInfo();
        license.email = email;

        mLicenseClient.activateTrial(license, 300, true, new ResultCallbackTyped<LicenseInfo>() {
            @Override
            public void onResult(LicenseInfo licenseInfo) {
                AsyncTask.execute(() -> {
                    // A null result reports an exception with message "0"; any other result is
                    // stored as an activation, so listeners get onLicenseActivated.
                    if (licenseInfo == null) {
                        Log.e(TAG, "Activate license returned null!");
                        listener.onError(new Exception("0"));
                    } else {
                        setLicense(licenseInfo, true);

                        Log.i(TAG, "Activated successfully: " + licenseInfo.toString());
                        listener.onSuccess();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    @Override
    public LicenseInfo getLicense() {
        // Reads storage only while the cache is empty; if storage also returns null, the cache
        // stays empty and the next call reads storage again.
        if (mLicenseInfo == null) {
            mLicenseInfo = mLocalStorageHandler.getObject("LicenseInfo", LicenseInfo.class);
        }

        return mLicenseInfo;
    }

    @Override
    public int getProductType(List<ProductInfo> products) {
        // A null or empty list gives 0.
        if (products == null || products.size() == 0) {
            return 0;
        }

        // A type 300 product, or both a type 100 and a type 200 product, yield 300
        boolean hasDefaultProduct = false;
        boolean hasReactiveProduct = false;
        boolean hasForesightProduct = false;
        // Expired products are skipped, and the first type 300 ends the loop. When every product
        // is expired, no flag is set and the result is 200. Examples: [100] gives 100, [100, 200]
        // gives 300, and [100 expired, 200] gives 200.
        for (ProductInfo product : products) {
            if (product.isExpired)
                continue;

            if (product.type == 300) {
                hasForesightProduct = true;
                break;
            }

            if (product.type == 100 || hasDefaultProduct) {
                hasDefaultProduct = true;
            }

            if (product.type == 200 || hasReactiveProduct) {
                hasReactiveProduct = true;
            }
        }

        if (hasForesightProduct || (hasDefaultProduct && hasReactiveProduct)) {
            return 300;
        }

        if (hasDefaultProduct) {
            return 100;
        }

        return 200;
    }

    @Override
    public void reportClientInfoNotification(int notificationType, boolean isReportActive) {
        // These preferences map each notification type to the last active state that was reported
        // successfully.
        final SharedPreferences notificationPreferences = mAppContext.getSharedPreferences("clientInfoNotifications", Context.MODE_PRIVATE);

        // An unchanged state returns without a request. A type with no entry counts as false, so a
        // first inactive report is skipped.
        if(notificationPreferences.getBoolean(Integer.toString(notificationType), false) == isReportActive) {
            return;
        }

        String notificationDetails = "";
        // Details text is set only for active reports of types 2000 and 2100; every other report
        // sends an empty string.
        if (isReportActive) {
            if (notificationType == 2000) {
                notificationDetails = mAppContext.getString(R.string.clientInfoNotification_details_noLocationPermission);
            } else if (notificationType == 2100) {
                notificationDetails = mAppContext.getString(R.string.clientInfoNotification_details_noAdminRights);
            }
        }

        ClientInfoNotification notification = new ClientInfoNotification();
        notification.details = notificationDetails;
        notification.notificationType = notificationType;
        notification.timestamp = new Date();
        notification.notificationLevel = 200;
        notification.isDismissable = false;
        notification.isActive = isReportActive;

        mClientInfoNotificationsClient.reportNotification(notification, new ResultCallback() {
            @Override
            public void onSuccess() {
                // Recorded only on success, so after a failure the next call with the same state
                // sends the report again.
                notificationPreferences.edit().putBoolean(Integer.toString(notificationType), isReportActive).apply();
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Report ClientInfoNotification failed: " + e.getMessage());
            }
        });
    }

    @Override
    public void addListener(ILicenseListener listener) {
        if (!mLicenseListeners.contains(listener)) {
            mLicenseListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ILicenseListener listener) {
        mLicenseListeners.remove(listener);
    }

    /**
     * Shared by key and batch activation; it turns the client's result into either a stored
     * license or an error for the caller.
     */
    private void onActivateLicense(LicenseInfo licenseInfo, boolean refreshTimers, final ResultCallback listener) {
        mLicenseClient.activateLicense(licenseInfo, refreshTimers, new ResultCallbackTyped<LicenseInfo>() {
            @Override
            public void onResult(LicenseInfo newLicenseInfo) {
                AsyncTask.execute(() -> {
                    // A null result, or a result of type 100 or 0, fails with message "0".
                    if (newLicenseInfo == null || newLicenseInfo.type == 100 || newLicenseInfo.type == 0) {
                        listener.onError(new Exception("0"));
                        return;
                    }

                    // A result without an email is kept in mBatchLicenseInfo and fails with a
                    // separate message, "00", so the caller can supply an email through
                    // activateBatchLicense.
                    if (newLicenseInfo.email == null || newLicenseInfo.email.equals("")) {
                        mBatchLicenseInfo = newLicenseInfo;
                        listener.onError(new Exception("00"));
                        return;
                    }

                    LicenseInfo oldLicenseInfo = getLicense();
                    // A key that differs from the stored one always counts as an activation; with
                    // the same key or no stored license, refreshTimers decides.
                    if (oldLicenseInfo != null && !Objects.equals(oldLicenseInfo.key, newLicenseInfo.key)) {
                        setLicense(newLicenseInfo, true);
                    } else {
                        setLicense(newLicenseInfo, refreshTimers);
                    }

                    Log.i(TAG, "Activated successfully: " + newLicenseInfo.toString());
                    listener.onSuccess();
                });
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    private void setLicense(LicenseInfo licenseInfo, boolean refreshTimers) {
        // Storage is written before the cache changes and before any listener is called.
        mLocalStorageHandler.saveObject("LicenseInfo", licenseInfo, LicenseInfo.class);
        mLicenseInfo = licenseInfo;

        if (refreshTimers) {
            notifyLicenseActivated(licenseInfo);
        } else {
            notifyLicenseChanged(licenseInfo);
        }
    }

    private void updateClientInfo() {
        LicenseInfo licenseInfo = getLicense();
        // Only the client info changes here, and no listener is notified.
        licenseInfo.clientInfo = mSystemInfoHandler.refreshClientInfo();

        mLocalStorageHandler.saveObject("LicenseInfo", licenseInfo, LicenseInfo.class);
    }

    private void notifyLicenseChanged(LicenseInfo license) {
        for (ILicenseListener listener : mLicenseListeners) {
            // Each listener runs in its own background task, so notification returns before the
            // listeners finish.
            AsyncTask.execute(() -> listener.onLicenseChanged(license));
        }
    }

    private void notifyLicenseActivated(LicenseInfo license) {
        for (ILicenseListener listener : mLicenseListeners) {
            AsyncTask.execute(() -> listener.onLicenseActivated(license));
        }
    }
}
