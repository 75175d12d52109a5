/*
 * Builds a ClientInfo description of the device from Android settings, Build constants, the
 * package manager, the network interfaces and the Firebase token helper. Each refreshClientInfo
 * call gathers fresh values; nothing is cached between calls.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.solmeto.thormobile.domain.handlers.ISystemInfoHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfo;
import com.solmeto.thormobile.services.HeimdalFirebaseMessagingService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class SystemInfoHandler implements ISystemInfoHandler {
    //region Constructor
    public SystemInfoHandler(Context appContext)
    {
        this.mAppContext = appContext;
    }
    //endregion

    //region Methods
    @Override
    public ClientInfo refreshClientInfo() {
        // The ANDROID_ID value fills both serial fields.
        String deviceHash = Settings.Secure.getString(this.mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        ClientInfo client = new ClientInfo();

        client.hddSerial = deviceHash;
        client.motherboardSerial = deviceHash;
        // BRAND is upper-cased and joined to MODEL with a space; for example, brand "google" and
        // model "Pixel 7" give "GOOGLE Pixel 7".
        client.hostname = Build.BRAND.toUpperCase() + " " + Build.MODEL;
        client.username = getUsername();
        client.operatingSystem = "Android " + Build.VERSION.RELEASE;
        client.ip = getIpAddress();
        client.agentLanguage = getLanguage();
        client.agentVersion = getAppVersion();
        client.firebaseToken = getFirebaseToken();

        return client;
    }
    //endregion

    //region Helpers
    private String getFirebaseToken()
    {
        return HeimdalFirebaseMessagingService.getFirebaseToken(mAppContext);
    }

    private String getLanguage()
    {
        String language = Locale.getDefault().getLanguage().toUpperCase();

        // Any language other than English is replaced, so the result is always "EN"; for example,
        // "de" becomes "DE" and then "EN".
        if (!language.equals("EN")) {
            language = "EN";
        }

        return language;
    }

    private String getAppVersion()
    {
        String version = "";

        try {
            String packageName = mAppContext.getPackageName();
            // Stays an empty string if the package lookup fails.
            version = mAppContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    private String getUsername() {
        // Reads the device-name setting; Settings.Global.getString returns null when the setting
        // is absent.
        return Settings.Global.getString(
                this.mAppContext.getContentResolver(),
                Settings.Global.DEVICE_NAME
        );
    }

    private String getIpAddress() {
        String ip = "";
        try {
            // Walks every address of every interface and keeps the last non-loopback IPv4 address
            // found, so with several active interfaces the one enumerated later wins. It returns
            // "" if there is none or if the lookup throws.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }
    //endregion

    //region Members
    private final Context mAppContext;
    //endregion
}
