package com.brarilia.mavapi.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the asset extraction.
 */
public class FileUtils {

    /**
     * Makes sure the directory and its parents exist.
     */
    public static void prepareDir(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create directory " + path);
        }
    }

    /**
     * Copies one asset file to the output file, replacing what was there.
     */
    public static void assetsToDir(AssetManager assets, String assetPath, File outFile) throws IOException {
        try (InputStream in = assets.open(assetPath);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
