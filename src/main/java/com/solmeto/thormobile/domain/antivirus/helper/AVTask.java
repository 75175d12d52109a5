/*
 * Runnable for one file path that scans it with the per-thread scanner of its executor;
 * setScanExecutor must be called before it runs.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

public class AVTask implements Runnable {

    private AVExecutor mExecutor;
    private String mFilePath;

    public AVTask(String filePath)
    {
        mFilePath = filePath;
    }

    public void setScanExecutor(AVExecutor executor)
    {
        mExecutor = executor;
    }

    @Override
    public void run()
    {
        try
        {
            // A worker already interrupted skips the scan.
            if (!Thread.currentThread().isInterrupted()) {
                mExecutor.doScanning(mFilePath);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
