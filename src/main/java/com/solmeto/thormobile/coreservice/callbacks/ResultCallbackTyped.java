/*
 * Like ResultCallback, but onResult carries the call's decoded payload of type T.
 */
package com.solmeto.thormobile.coreservice.callbacks;

public interface ResultCallbackTyped<T> {
    void onResult(T response);
    void onError(Exception ex);
}
