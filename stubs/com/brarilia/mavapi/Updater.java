/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.Updater (the native engine can't be had):
 * download reads the extracted update info with UpdateInfoParser.verifyAndParseFile, checks the
 * size and MD5 of every file it lists, and loads the signature list when its version differs from
 * the loaded one. Nothing is fetched from a network.
 */
package com.brarilia.mavapi;

import android.util.Log;

import com.brarilia.mavapi.update.UpdateInfoParser;
import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class Updater {

    private static final String TAG = "Updater";

    static final String UPDATE_INFO_FILE = "update.info";
    static final String SIGNATURES_FILE = "signatures.vdf";

    public UpdaterResult download() {
        File dataDir = Mavapi.getDataDir();
        if (dataDir == null) {
            Log.e(TAG, "Mavapi is not initialized");
            return UpdaterResult.ERROR;
        }

        try {
            ModuleEntry module = UpdateInfoParser.verifyAndParseFile(new File(dataDir, UPDATE_INFO_FILE));

            for (FileEntry entry : module.files.values()) {
                File file = new File(dataDir, entry.name);
                if (!file.isFile() || file.length() != entry.fileSize
                        || !md5(file).equalsIgnoreCase(entry.fileMd5)) {
                    Log.e(TAG, "File does not match the update info: " + entry.name);
                    return UpdaterResult.ERROR;
                }
            }

            FileEntry signatures = module.files.get(SIGNATURES_FILE);
            if (signatures == null) {
                Log.e(TAG, "The update info lists no " + SIGNATURES_FILE);
                return UpdaterResult.ERROR;
            }
            if (signatures.vdfVersion != null && signatures.vdfVersion.equals(Mavapi.getSignaturesVersion())) {
                return UpdaterResult.UP_TO_DATE;
            }

            Mavapi.setSignatures(signatures.vdfVersion, readSignatures(new File(dataDir, SIGNATURES_FILE)));
            return UpdaterResult.UPDATED;
        } catch (IOException | ParseException | IllegalArgumentException e) {
            Log.e(TAG, "Update failed: " + e.getMessage());
            return UpdaterResult.ERROR;
        }
    }

    private static String md5(File file) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteString().md5().hex();
        }
    }

    /**
     * Lines are "name TAB type TAB hex bytes"; empty lines and lines starting with # are skipped.
     */
    private static List<Mavapi.Signature> readSignatures(File file) throws IOException {
        List<Mavapi.Signature> signatures = new ArrayList<>();
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            String line;
            while ((line = source.readUtf8Line()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t");
                if (parts.length != 3) {
                    throw new IOException("Bad signature line: " + line);
                }
                signatures.add(new Mavapi.Signature(parts[0], parts[1],
                        ByteString.decodeHex(parts[2].trim()).toByteArray()));
            }
        }
        return signatures;
    }
}
