/*
 * Worker thread that carries one scanner, so each pool worker scans with its own scanner.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import com.brarilia.mavapi.MavapiScanner;

public class AVThread extends Thread {

    private MavapiScanner mScanner;

    public AVThread(Runnable runnable, MavapiScanner scanner)
    {
        super(runnable);

        mScanner = scanner;
    }

    public MavapiScanner getScanner()
    {
        return mScanner;
    }
}
