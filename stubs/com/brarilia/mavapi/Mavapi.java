/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.Mavapi (the native engine can't be had):
 * initialize extracts the engine data shipped in the app's "mavapi" asset folder (signature list,
 * update info and its digest) with AssetExtractionManager.extract into files/mavapi; Updater then
 * verifies and loads the signature list, and MavapiScanner matches file bytes against it.
 */
package com.brarilia.mavapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarilia.mavapi.utils.AssetExtractionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mavapi {

    private static final String TAG = "Mavapi";

    /** Asset folder with the engine data, and the folder under files/ it is extracted to. */
    static final String ASSETS_ROOT = "mavapi";

    private static volatile File sDataDir;
    private static volatile MavapiConfig sConfig;
    private static volatile String sSignaturesVersion;
    private static volatile List<Signature> sSignatures = Collections.emptyList();

    /**
     * Returns false when the engine data can't be extracted.
     */
    public static synchronized boolean initialize(Context context, MavapiConfig config) {
        File dataDir = new File(context.getFilesDir(), ASSETS_ROOT);
        SharedPreferences settings = context.getSharedPreferences(ASSETS_ROOT, Context.MODE_PRIVATE);
        try {
            AssetExtractionManager.extract(context.getAssets(), ASSETS_ROOT, dataDir.getAbsolutePath(), settings);
        } catch (IOException e) {
            Log.e(TAG, "Engine data extraction failed: " + e.getMessage());
            return false;
        }
        sConfig = config;
        sDataDir = dataDir;
        return true;
    }

    /** Null until initialize succeeds. */
    static File getDataDir() {
        return sDataDir;
    }

    static String getSignaturesVersion() {
        return sSignaturesVersion;
    }

    static synchronized void setSignatures(String version, List<Signature> signatures) {
        sSignatures = signatures;
        sSignaturesVersion = version;
    }

    /** The loaded signatures of the categories the configuration reports. */
    static List<Signature> getActiveSignatures() {
        List<Signature> active = new ArrayList<>();
        MavapiConfig config = sConfig;
        for (Signature signature : sSignatures) {
            if (config.detects(signature.type)) {
                active.add(signature);
            }
        }
        return active;
    }

    /** One line of the signature list: name, type and the bytes to look for. */
    static final class Signature {
        final String name;
        final String type;
        final byte[] pattern;

        Signature(String name, String type, byte[] pattern) {
            this.name = name;
            this.type = type;
            this.pattern = pattern;
        }
    }
}
