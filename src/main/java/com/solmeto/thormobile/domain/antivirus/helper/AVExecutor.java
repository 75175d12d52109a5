/*
 * Runs file scans on a fixed-size thread pool in which each worker thread owns its own scanner.
 * The pool is its own thread factory: each new worker gets a fresh MavapiScanner wired to the
 * shared listener and is recorded by thread id. doScanning, called by AVTask on a worker, looks up
 * the current thread to scan with that worker's scanner. Once the pool has terminated, every
 * recorded scanner is destroyed and the map is emptied.
 */
package com.solmeto.thormobile.domain.antivirus.helper;

import com.brarilia.mavapi.MavapiException;
import com.brarilia.mavapi.MavapiScanner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AVExecutor extends ThreadPoolExecutor implements ThreadFactory {

    private MavapiScanner.ScannerListener mScannerListener;

    // Written by the thread that queues the scans while running workers read it.
    private Map<Long, AVThread> mThreadMap = new ConcurrentHashMap<>();

    public AVExecutor(int numThreads, MavapiScanner.ScannerListener scannerListener)
    {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // numThreads and extra tasks wait in the queue.
        super(numThreads, numThreads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Set here rather than through super because this cannot be passed to the superclass
        // constructor; no worker is created before the first task arrives.
        setThreadFactory(this);

        mScannerListener = scannerListener;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        MavapiScanner scanner = null;

        try
        {
            scanner = new MavapiScanner();
            scanner.setScannerListener(mScannerListener);
        }
        catch (MavapiException e)
        {
            e.printStackTrace();

            // A null thread makes the pool start no worker for this request.
            return null;
        }

        AVThread thread = new AVThread(runnable, scanner);

        mThreadMap.put(thread.getId(), thread);

        return thread;
    }

    @Override
    protected void terminated()
    {
        super.terminated();

        clearScanners();
    }

    private void clearScanners()
    {
        for (AVThread thread : mThreadMap.values())
        {
            MavapiScanner scanner = thread.getScanner();
            scanner.destroy();
        }

        mThreadMap.clear();
    }

    void doScanning(String filePath) throws Exception {

        if (mThreadMap.containsKey(Thread.currentThread().getId())) {
            mThreadMap.get(Thread.currentThread().getId()).getScanner().scan(filePath);
        } else {
            throw new Exception("Cannot scan file!");
        }
    }
}
