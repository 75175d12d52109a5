package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.os.Environment;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.loging.ILoggingClient;
import com.solmeto.thormobile.domain.handlers.ILoggingHandler;

import java.io.File;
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

    /**
     * Appends one line with the current date to ThorMobile/serviceLogs.txt on external storage,
     * creating the folder when absent. IOExceptions are printed only, and the caller is not told
     * of them.
     */
    @Override
    public void writeLocalLogs(String message) {
        try {
            File logFile;

            String sdCardTargetFile = Environment.getExternalStorageDirectory() + File.separator + "ThorMobile";
            File logFolder = new File(sdCardTargetFile);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }

            logFile = new File(logFolder, "serviceLogs" + ".txt");
            FileWriter writer = new FileWriter(logFile, true);

            writer.append(new Date().toString() + " : " + message + "\n");

            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeLocalLogs(String[] messages) {
        try {
            File logFile;

            String sdCardTargetFile = Environment.getExternalStorageDirectory() + File.separator + "ThorMobile";
            File logFolder = new File(sdCardTargetFile);
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }

            logFile = new File(logFolder, "serviceLogs" + ".txt");
            FileWriter writer = new FileWriter(logFile, true);

            // One timestamp is shared by the whole batch, so all lines written in one call carry
            // the same date.
            String date = new Date().toString();
            for (String message : messages) {
                writer.append(date + " : " + message + "\n");
            }

            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadLogs(ResultCallback listener) {
    }
}
