/*
 * Appends timestamped lines to serviceLogs.txt in a ThorMobile folder on external storage,
 * creating the folder when it is missing. uploadLogs sends the full text those writes built up
 * through the logging client. Write failures are printed and otherwise ignored, while read
 * failures reach the upload callback.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.os.Environment;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.loging.ILoggingClient;
import com.solmeto.thormobile.domain.handlers.ILoggingHandler;
import com.solmeto.thormobile.domain.logging.LogFile;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LoggingHandler implements ILoggingHandler {
    private final Context mAppContext;
    private final ILoggingClient mLoggingClient;

    public LoggingHandler(Context context, ILoggingClient loggingClient) {
        mAppContext = context;
        mLoggingClient = loggingClient;
    }

    @Override
    public void writeLocalLogs(String message) {
        try {
            File logFile;

            String logFolderPath = Environment.getExternalStorageDirectory() + File.separator + "ThorMobile";
            File logFolder = new File(logFolderPath);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }

            logFile = new File(logFolder, "serviceLogs.txt");
            // Append mode keeps earlier lines, and try-with-resources closes the writer even when
            // a write throws. Each line reads "<Date.toString()> : message".
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.append(new Date().toString() + " : " + message + "\n");

                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeLocalLogs(String[] messages) {
        try {
            File logFile;

            String logFolderPath = Environment.getExternalStorageDirectory() + File.separator + "ThorMobile";
            File logFolder = new File(logFolderPath);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }

            logFile = new File(logFolder, "serviceLogs.txt");
            try (FileWriter writer = new FileWriter(logFile, true)) {
                // One timestamp serves the whole batch, so every message in the array gets the
                // same time. An empty array writes no lines but still opens the file, which
                // creates it.
                String date = new Date().toString();
                for (String message : messages) {
                    writer.append(date + " : " + message + "\n");
                }

                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole of ThorMobile/serviceLogs.txt, the file writeLocalLogs appends to, as one
     * LogFile. A file that is absent or unreadable goes to onError without any request.
     */
    @Override
    public void uploadLogs(ResultCallback listener) {
        LogFile logFile = new LogFile();
        try {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "ThorMobile", "serviceLogs.txt");
            StringBuilder content = new StringBuilder();
            try (FileReader reader = new FileReader(file)) {
                char[] buffer = new char[8192];
                int count;
                // Reads in 8192-char chunks until read returns -1, so the whole file is held in
                // memory before the upload.
                while ((count = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, count);
                }
            }

            logFile.fileName = file.getName();
            logFile.content = content.toString();
        } catch (IOException e) {
            listener.onError(e);
            return;
        }

        mLoggingClient.uploadLogs(logFile, listener);
    }
}
