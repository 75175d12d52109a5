package com.solmeto.thormobile.helpers;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solmeto.thormobile.R;

/**
 * Builds the intents that leave the app: the purchase and upgrade pages, the support e-mail, the
 * app's system settings and the device admin request. Addresses come from string resources.
 */
public class IntentHelper {

    public static Intent getPurchaseLicenseIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_purchaseLicense)));
    }

    /**
     * Opens the upgrade page with the current key as the "key" query parameter.
     */
    public static Intent getUpgradeLicenseIntent(Context context, String licenseKey) {
        Uri uri = Uri.parse(context.getString(R.string.url_upgradeLicense)).buildUpon()
                .appendQueryParameter("key", licenseKey)
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * source picks the subject: 0 from the main screens, 1 from activation with a key passed in,
     * 2 from activation without one.
     */
    public static Intent getEmailSupportIntent(Context context, int source) {
        int subject;
        switch (source) {
            case 1:
                subject = R.string.email_support_subject_licenseKey;
                break;
            case 2:
                subject = R.string.email_support_subject_activation;
                break;
            default:
                subject = R.string.email_support_subject;
                break;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.email_support)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subject));
        return intent;
    }

    public static Intent getAppSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    /**
     * Asks the user to make componentName (the app's device admin receiver) a device admin.
     */
    public static Intent getAdminRightsIntent(Context context, ComponentName componentName) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.adminRights_explanation));
        return intent;
    }

    /**
     * Wraps intent for a notification, which starts it as an activity.
     */
    public static PendingIntent getPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
