/*
 * Declares writing logs locally, from one string or an array of them, and uploading logs with the
 * outcome reported through a ResultCallback.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;

public interface ILoggingHandler {
    void writeLocalLogs(String[] logs);
    void writeLocalLogs(String logs);
    void uploadLogs(ResultCallback resultCallback);
}
