/*
 * Completion callback for calls with no payload: success, or the failure's exception.
 */
package com.solmeto.thormobile.coreservice.callbacks;

public interface ResultCallback {
    void onSuccess();
    void onError(Exception ex);
}
