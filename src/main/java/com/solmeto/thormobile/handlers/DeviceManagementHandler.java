/*
 * Carries out device management commands (locating, locking and wiping the device) and checks that
 * the permissions these commands need are in place. Each command first goes through
 * PermissionHelper with a callback: the granted branch does the work, and the denied branch
 * reports the missing right to mLicenseHandler under one of two client-info codes, showing a
 * notification for the location case. A location request posts a one-shot fused-location request
 * to the main looper and sends the first fix to mLocationClient on a background task.
 * checkDeviceManagementPermissions reads the group policy flags and raises or clears both
 * client-info codes.
 */
package com.solmeto.thormobile.handlers;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.location.ILocationClient;
import com.solmeto.thormobile.domain.devicemanagement.DeviceLocation;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IDeviceManagementHandler;
import com.solmeto.thormobile.domain.handlers.ILicenseHandler;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.helpers.AdminReceiver;
import com.solmeto.thormobile.helpers.IntentHelper;
import com.solmeto.thormobile.helpers.NotificationHelper;
import com.solmeto.thormobile.helpers.PermissionHelper;

import java.util.Date;

public class DeviceManagementHandler implements IDeviceManagementHandler {
    /**
     * Passed to NotificationHelper.showNotification by every notification here; the location
     * messages use 1001, while the admin-rights message uses 1001 + 1 = 1002, so the two values
     * differ.
     */
    private static final int DEVICE_MANAGEMENT_ID = 1001;

    /**
     * Codes passed to mLicenseHandler.reportClientInfoNotification: 2000 marks the
     * location-permission condition and 2100 the admin-rights condition; true raises the condition
     * and false clears it.
     */
    private static final int CLIENT_INFO_ID_LOCATION = 2000;
    private static final int CLIENT_INFO_ID_ADMIN_RIGHTS = 2100;

    static final String TAG = DeviceManagementHandler.class.getSimpleName();

    private final Context mAppContext;
    private final ILocationClient mLocationClient;
    private final IPolicyHandler mPolicyHandler;
    private final ILicenseHandler mLicenseHandler;
    private final DevicePolicyManager mDevicePolicyManager;
    private final ComponentName mComponentName;

    public DeviceManagementHandler(Context appContext, ILocationClient locationClient, IPolicyHandler policyHandler,
                                   ILicenseHandler licenseHandler) {
        this.mAppContext = appContext;
        this.mLocationClient = locationClient;
        this.mPolicyHandler = policyHandler;
        this.mLicenseHandler = licenseHandler;

        // Fetched once and shared by the admin-rights checks, the password reset, lockNow and
        // wipeData.
        this.mDevicePolicyManager =
                (DevicePolicyManager) mAppContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Names AdminReceiver as the admin component; the same value is used for checking admin
        // rights and for building the intent that asks the user to grant them.
        this.mComponentName = new ComponentName(mAppContext, AdminReceiver.class);
    }

    @Override
    public void requestLocationUpdates() {
        // Requests a single high-accuracy fix, and only after fine location permission is
        // confirmed; on denial no fix is attempted.
        PermissionHelper.checkPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // The user is told about the location request before the fix is requested.
                        NotificationHelper.showNotification(
                                mAppContext, R.drawable.ic_notification_location,
                                mAppContext.getString(R.string.notification_title_deviceManagement),
                                mAppContext.getString(R.string.notification_message_locationRequest),
                                100, DEVICE_MANAGEMENT_ID,
                                null, null
                        );

                        // Only the priority is set; the callback's own removal is what limits this
                        // to one fix.
                        final LocationRequest request = new LocationRequest();
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        final FusedLocationProviderClient client =
                                LocationServices.getFusedLocationProviderClient(mAppContext);

                        // Always aim for the main looper - we're evidently on some random
                        // thread and there's no guarantee that there is a Looper on this thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The callback is created and registered inside the main-looper
                                // runnable, so registration happens on the main thread whatever
                                // thread the permission callback ran on.
                                LocationCallback locationCallback = new LocationCallback() {
                                    public void onLocationResult(LocationResult locationResult) {
                                        // A result may carry several locations; the most recent
                                        // one is taken and stamped with the current time, not the
                                        // fix time.
                                        Location location = locationResult.getLastLocation();

                                        DeviceLocation deviceLocation = new DeviceLocation(
                                                location.getLatitude(),
                                                location.getLongitude(),
                                                new Date()
                                        );

                                        updateLocation(deviceLocation);

                                        // Removing this callback after the first result makes the
                                        // request one-shot; without it, every later update would
                                        // also be sent through updateLocation.
                                        client.removeLocationUpdates(this);
                                    }
                                };

                                // A null looper makes the client deliver results on the calling
                                // thread's looper, which here is the main looper.
                                client.requestLocationUpdates(request, locationCallback, null);
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied() {
                        // The denial notification carries a pending intent to the app's settings
                        // screen so the user can grant the permission from there.
                        Intent appSettingsIntent = IntentHelper.getAppSettingsIntent(mAppContext);

                        NotificationHelper.showNotification(
                                mAppContext, R.drawable.ic_notification_location,
                                mAppContext.getString(R.string.notification_title_deviceManagement),
                                mAppContext.getString(R.string.notification_message_locationRequest_noPermission),
                                100, DEVICE_MANAGEMENT_ID,
                                IntentHelper.getPendingIntent(mAppContext, appSettingsIntent),
                                mAppContext.getString(R.string.notification_action_location_noPermission)
                        );

                        reportLocationPermissionClientInfoNotification(true);
                    }
                }
        );
    }

    @Override
    public void lockDevice() {
        PermissionHelper.checkAdminRights(
                mDevicePolicyManager, mComponentName,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        KeyguardManager keyguardManager =
                                (KeyguardManager) mAppContext.getSystemService(Context.KEYGUARD_SERVICE);

                        // Without a secure keyguard, lockNow would leave the device without a
                        // credential, so the policy's fallback password is set first (flags 0).
                        if (!keyguardManager.isKeyguardSecure()) {
                            GroupPolicy policy = mPolicyHandler.getPolicy();

                            mDevicePolicyManager.resetPassword(
                                    policy.groupPolicyDeviceManagement.fallbackLockPassword, 0
                            );
                        }

                        // Runs in both cases, whether or not a password was just set.
                        mDevicePolicyManager.lockNow();
                    }

                    @Override
                    public void onPermissionDenied() {
                        // Unlike the location path, a lock without admin rights shows no
                        // notification and only raises the client-info code.
                        reportAdminRightsClientInfoNotification(true);
                    }
                }
        );
    }

    @Override
    public void wipeDevice() {
        PermissionHelper.checkAdminRights(
                mDevicePolicyManager, mComponentName,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // Flag 0 requests a plain factory reset with no extra wipe options; this
                        // runs only when admin rights are present.
                        mDevicePolicyManager.wipeData(0);
                    }

                    @Override
                    public void onPermissionDenied() {
                        reportAdminRightsClientInfoNotification(true);
                    }
                }
        );
    }

    @Override
    public void checkDeviceManagementPermissions(GroupPolicy policy) {
        // The two conditions are handled independently: for example, with locate enabled but lock
        // and wipe disabled, the location permission is checked while the admin-rights code is
        // cleared; with management disabled, both codes are cleared.
        if (policy.groupPolicyDeviceManagement.shouldEnableDeviceManagement) {
            if (policy.groupPolicyDeviceManagement.shouldEnableLocateDevice) {
                PermissionHelper.checkPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                reportLocationPermissionClientInfoNotification(false);
                            }

                            @Override
                            public void onPermissionDenied() {
                                Intent appSettingsIntent = IntentHelper.getAppSettingsIntent(mAppContext);

                                NotificationHelper.showNotification(
                                        mAppContext, R.drawable.ic_notification_location,
                                        mAppContext.getString(R.string.notification_title_deviceManagement),
                                        mAppContext.getString(R.string.notification_message_location_noPermission),
                                        100, DEVICE_MANAGEMENT_ID,
                                        IntentHelper.getPendingIntent(mAppContext, appSettingsIntent),
                                        mAppContext.getString(R.string.notification_action_location_noPermission)
                                );

                                reportLocationPermissionClientInfoNotification(true);
                            }
                        }
                );
            } else {
                reportLocationPermissionClientInfoNotification(false);
            }

            // Lock and wipe both need device admin rights, so either flag triggers the same check.
            if (policy.groupPolicyDeviceManagement.shouldEnableLockDevice ||
                    policy.groupPolicyDeviceManagement.shouldEnableWipeDevice) {
                PermissionHelper.checkAdminRights(
                        mDevicePolicyManager, mComponentName,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                reportAdminRightsClientInfoNotification(false);
                            }

                            @Override
                            public void onPermissionDenied() {
                                // Builds the system intent that asks the user to activate
                                // mComponentName as a device admin.
                                Intent adminRightsIntent = IntentHelper.getAdminRightsIntent(mAppContext, mComponentName);

                                // Uses DEVICE_MANAGEMENT_ID + 1 so this message has its own value,
                                // apart from the location messages.
                                NotificationHelper.showNotification(
                                        mAppContext, R.drawable.ic_notification_location,
                                        mAppContext.getString(R.string.notification_title_deviceManagement),
                                        mAppContext.getString(R.string.notification_message_lock_wipe_noRights),
                                        100, DEVICE_MANAGEMENT_ID + 1,
                                        IntentHelper.getPendingIntent(mAppContext, adminRightsIntent),
                                        mAppContext.getString(R.string.notification_action_lock_wipe_noRights)
                                );

                                reportAdminRightsClientInfoNotification(true);
                            }
                        }
                );
            } else {
                reportAdminRightsClientInfoNotification(false);
            }
        } else {
            reportLocationPermissionClientInfoNotification(false);
            reportAdminRightsClientInfoNotification(false);
        }
    }

    /**
     * true raises the location code and logs the missing permission; false clears the code.
     */
    private void reportLocationPermissionClientInfoNotification(boolean isPresent) {
        if (isPresent) {
            mLicenseHandler.reportClientInfoNotification(CLIENT_INFO_ID_LOCATION, true);

            Log.d(TAG, "Location permission not granted");
        } else {
            mLicenseHandler.reportClientInfoNotification(CLIENT_INFO_ID_LOCATION, false);
        }
    }

    /**
     * true raises the admin-rights code and logs the missing rights; false clears the code.
     */
    private void reportAdminRightsClientInfoNotification(boolean isPresent) {
        if (isPresent) {
            mLicenseHandler.reportClientInfoNotification(CLIENT_INFO_ID_ADMIN_RIGHTS, true);

            Log.d(TAG, "Admin rights not granted");
        } else {
            mLicenseHandler.reportClientInfoNotification(CLIENT_INFO_ID_ADMIN_RIGHTS, false);
        }
    }

    /**
     * Called from the location callback on the main thread, so the client call is handed to
     * AsyncTask's background executor; the outcome is only logged, with no retry.
     */
    private void updateLocation(DeviceLocation deviceLocation) {
        AsyncTask.execute(() -> mLocationClient.updateLocation(deviceLocation, new ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Current location sent successfully!");
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "Current location send error: " + ex.getMessage());
            }
        }));
    }
}
