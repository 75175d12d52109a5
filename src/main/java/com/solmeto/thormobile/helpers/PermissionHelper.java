package com.solmeto.thormobile.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Answers a permission or admin-rights check through a callback, on the caller's thread.
 */
public class PermissionHelper {

    /**
     * Granted when the app currently holds the runtime permission.
     */
    public static void checkPermission(Context context, String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }

    /**
     * Granted when the component is an active device admin.
     */
    public static void checkAdminRights(DevicePolicyManager devicePolicyManager, ComponentName componentName,
                                        PermissionCallback callback) {
        if (devicePolicyManager.isAdminActive(componentName)) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
