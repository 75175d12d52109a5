/*
 * Bloom filter over a raw byte array, where bit i lives in byte i/8 at position i%8. The
 * constructor derives a capacity from the bit count and error rate, and from that the probe count
 * k. contains probes positions hash1 + i*hash2 modulo the bit count and answers false at the first
 * clear bit. A false answer is therefore definite, while true may be a false positive.
 */
package com.solmeto.thormobile.domain.dlg.filter;

public class Filter {

    private int mHashFunctionCount;
    private byte[] mByteArray;
    private int mLength;

    public Filter(byte[] byteArray, float errorRate) {
        if (byteArray.length < 1)
            throw new IllegalArgumentException("byteArray " + byteArray + " - byteArray must be > 0");

        final int M = byteArray.length * 8;

        mLength = M;
        mByteArray = byteArray;

        // With 1000 bytes and rate 0.001, M is 8000, capacity is ceil(8000/14.378)=557, bestM
        // gives 8016, and k is round(0.693*8016/557)=10.
        final int capacity = capacityFromM(M, errorRate);
        final int k = bestK(capacity, errorRate);

        if (capacity < 1)
            throw new IllegalArgumentException("capacity " + capacity + " - capacity must be > 0");

        if (errorRate >= 1 || errorRate <= 0)
            throw new IllegalArgumentException("errorRate " + errorRate + " - errorRate must be between 0 and 1, exclusive. Was " + errorRate);

        if (M < 1)
            throw new IllegalArgumentException("The provided capacity and errorRate values would result in an array of length > int.MaxValue. Please reduce either of these values. Capacity: " + capacity + ", Error rate: " + errorRate);

        mHashFunctionCount = k;
    }

    public boolean contains(String s) {
        int hash1 = hashString32(s);
        int hash2 = hashString(s);


        for (int i = 0; i < mHashFunctionCount; i++) {
            int computedHash = computeHash(hash1, hash2, i);

            int ix = computedHash / 8;

            // Bit position 7 gives 128, which the byte cast turns into -128, still the single
            // high-bit mask.
            byte bit = (byte) Math.pow(2, computedHash % 8);

            byte state = (byte) (bit & mByteArray[ix]);

            if (state == 0) {
                return false;
            }
        }

        return true;
    }

    private static int bestK(int capacity, float errorRate) {
        return (int) Math.round(Math.log(2) * bestM(capacity, errorRate) / capacity);
    }

    private static int bestM(int capacity, float errorRate) {
        int m = (int) Math.ceil((capacity * Math.log(errorRate)) / Math.log(1.0 / Math.pow(2.0, Math.log(2.0))));

        // Rounds up to a multiple of 8, adding a full 8 when m already is one: 8009 becomes 8016,
        // and 8008 also becomes 8016.
        return m + (8 - (m % 8));
    }

    private static int capacityFromM(int m, float errorRate) {
        return (int) Math.ceil(m / (Math.log(errorRate) / Math.log(1.0 / Math.pow(2.0, Math.log(2.0)))));
    }

    /**
     * Reads the characters two at a time, packing each pair into one int with the second char in
     * the high 16 bits. Pairs alternate between the accumulators h1 and h2, and a lone last char
     * is paired with 0.
     */
    private static int hashString32(String string) {

        char[] ca = string.toCharArray();
        int length = ca.length - 1;
        int h1 = (352654597);
        int h2 = h1;

        int i = 0;
        while (i <= length) {
            char c1 = ca[i];
            char c2 = 0;
            i++;
            if (i <= length) {
                c2 = ca[i];
                i++;
            }
            h1 = ((c2 << 16) | c1) ^ ((h1 << 5) + h1 + (h1 >> 27));
            if (i <= length) {
                c1 = ca[i];
                c2 = 0;
                i++;
                if (i <= length) {
                    c2 = ca[i];
                    i++;
                }
                h2 = ((c2 << 16) | c1) ^ ((h2 << 5) + h2 + (h2 >> 27));
            }
        }
        return h1 + h2 * 1566083941;
    }

    /**
     * Adds each char and then mixes with shift-add and xor-shift steps, followed by three final
     * mixing steps; >> is an arithmetic shift, so negative values sign-extend.
     */
    private static int hashString(String str) {
        char[] ca = str.toCharArray();

        int hash = 0;

        for (int i = 0; i < ca.length; i++) {
            hash += ca[i];
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }

        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);

        return hash;
    }

    private int computeHash(int hash1, int hash2, int i) {
        // The int sum may wrap; % keeps it within -(mLength-1)..mLength-1, and abs folds it into a
        // valid bit index.
        return Math.abs((hash1 + i * hash2) % mLength);
    }

}
