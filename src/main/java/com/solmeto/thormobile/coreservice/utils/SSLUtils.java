/*
 * Asks Google Play services to update the device's security provider. Any exception, such as Play
 * services being unavailable, is logged at debug level and otherwise ignored.
 */
package com.solmeto.thormobile.coreservice.utils;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;
import com.solmeto.thormobile.helpers.Logger;

public class SSLUtils {
    public static void updateSecurityProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }
}
