/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.MavapiScanner (the native engine can't be
 * had): scan reads the file and reports every loaded signature whose bytes occur in it.
 */
package com.brarilia.mavapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MavapiScanner {

    public interface ScannerListener {
        void onScanComplete(MavapiCallbackData mavapiCallbackData);

        void onScanError(MavapiCallbackData mavapiCallbackData);
    }

    private static final int CHUNK_SIZE = 64 * 1024;

    private ScannerListener mScannerListener;
    private volatile boolean mDestroyed;

    public MavapiScanner() throws MavapiException {
        if (Mavapi.getDataDir() == null) {
            throw new MavapiException("Mavapi is not initialized");
        }
    }

    public void setScannerListener(ScannerListener scannerListener) {
        mScannerListener = scannerListener;
    }

    /**
     * Reports onScanComplete with the detections (null when clean), or onScanError when the file
     * can't be read.
     */
    public void scan(String filePath) throws MavapiException {
        if (mDestroyed) {
            throw new MavapiException("Scanner was destroyed");
        }

        ArrayList<MavapiMalwareInfo> detections;
        try {
            if (filePath == null) {
                throw new IOException("No path");
            }
            detections = findSignatures(filePath, Mavapi.getActiveSignatures());
        } catch (IOException e) {
            if (mScannerListener != null) {
                mScannerListener.onScanError(new MavapiCallbackData(filePath, null));
            }
            return;
        }

        if (mScannerListener != null) {
            mScannerListener.onScanComplete(
                    new MavapiCallbackData(filePath, detections.isEmpty() ? null : detections));
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    /**
     * Reads the file in chunks; each chunk is searched together with the tail of the one before,
     * so a pattern spanning two chunks is found too.
     */
    private static ArrayList<MavapiMalwareInfo> findSignatures(String filePath, List<Mavapi.Signature> signatures)
            throws IOException {
        ArrayList<MavapiMalwareInfo> detections = new ArrayList<>();
        int longest = 0;
        for (Mavapi.Signature signature : signatures) {
            longest = Math.max(longest, signature.pattern.length);
        }
        if (longest == 0) {
            return detections;
        }

        boolean[] found = new boolean[signatures.size()];
        byte[] window = new byte[longest - 1 + CHUNK_SIZE];
        int kept = 0;
        long windowOffset = 0;

        try (InputStream in = new FileInputStream(filePath)) {
            int read;
            while ((read = in.read(window, kept, CHUNK_SIZE)) != -1) {
                int length = kept + read;

                for (int s = 0; s < signatures.size(); s++) {
                    if (found[s]) continue;
                    Mavapi.Signature signature = signatures.get(s);
                    int at = indexOf(window, length, signature.pattern);
                    if (at >= 0) {
                        found[s] = true;
                        detections.add(new MavapiMalwareInfo(signature.name, signature.type,
                                "Signature " + signature.name + " found at offset " + (windowOffset + at)));
                    }
                }

                kept = Math.min(longest - 1, length);
                System.arraycopy(window, length - kept, window, 0, kept);
                windowOffset += length - kept;
            }
        }
        return detections;
    }

    private static int indexOf(byte[] data, int length, byte[] pattern) {
        outer:
        for (int i = 0; i <= length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
