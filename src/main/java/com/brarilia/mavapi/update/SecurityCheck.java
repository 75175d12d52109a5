package com.brarilia.mavapi.update;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Integrity check of engine data files. A file is intact when its SHA-256 digest equals the one
 * stored beside it in the file of the same name plus ".sha256" (first word of that file, hex, as
 * written by sha256sum).
 */
public class SecurityCheck {

    private static final String DIGEST_SUFFIX = ".sha256";

    /**
     * Returns false when the digest file is missing or empty, or when the digests differ.
     */
    public static boolean checkIntegrity(String path) throws IOException {
        File digestFile = new File(path + DIGEST_SUFFIX);
        if (!digestFile.isFile()) {
            return false;
        }

        String[] words;
        try (BufferedSource source = Okio.buffer(Okio.source(digestFile))) {
            words = source.readUtf8().trim().split("\\s+");
        }
        if (words[0].isEmpty()) {
            return false;
        }

        String actual;
        try (BufferedSource source = Okio.buffer(Okio.source(new File(path)))) {
            actual = source.readByteString().sha256().hex();
        }
        return actual.equalsIgnoreCase(words[0]);
    }
}
