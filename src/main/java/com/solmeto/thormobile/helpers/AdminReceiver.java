package com.solmeto.thormobile.helpers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin component. The policies it asks for (force-lock, wipe-data,
 * reset-password) are listed in res/xml/device_admin.xml; the DevicePolicyManager calls are made
 * by DeviceManagementHandler.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
