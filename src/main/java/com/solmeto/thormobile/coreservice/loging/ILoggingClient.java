/*
 * Contract for uploading a log file to the server with a success-or-error callback.
 */
package com.solmeto.thormobile.coreservice.loging;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.logging.LogFile;

public interface ILoggingClient
{
    void uploadLogs(LogFile logFile, final ResultCallback callback);
}
