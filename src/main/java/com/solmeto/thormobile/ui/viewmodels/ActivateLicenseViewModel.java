/*
 * Exposes three license operations of the shared Provider's licenseHandler to the UI as RxJava
 * Completables. Each one bridges an asynchronous ResultCallback, so onSuccess completes the stream
 * and onError passes the exception through. Nothing is sent until something subscribes, and each
 * subscription starts a fresh call.
 */
package com.solmeto.thormobile.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;

import io.reactivex.Completable;

public class ActivateLicenseViewModel extends ViewModel {


    public Completable activateKey(String licenseKey) {
        // Passes true as the second argument to activateLicense, where ForesightViewModel passes
        // false for the same call.
        return Completable.create(emitter -> Provider.getInstance().licenseHandler.activateLicense(licenseKey, true, new ResultCallback() {
            @Override
            public void onSuccess() {
                emitter.onComplete();
            }

            @Override
            public void onError(Exception e) {
                emitter.onError(e);
            }
        }));
    }

    /**
     * Batch and trial activation take an email address rather than a key, but follow the same
     * callback-to-emitter bridge.
     */
    public Completable activateBatchKey(String email) {
        return Completable.create(emitter -> Provider.getInstance().licenseHandler.activateBatchLicense(email, new ResultCallback() {
            @Override
            public void onSuccess() {
                emitter.onComplete();
            }

            @Override
            public void onError(Exception e) {
                emitter.onError(e);
            }
        }));
    }

    public Completable activateTrial(String email) {
        return Completable.create(emitter -> Provider.getInstance().licenseHandler.activateTrial(email, new ResultCallback() {
            @Override
            public void onSuccess() {
                emitter.onComplete();
            }

            @Override
            public void onError(Exception e) {
                emitter.onError(e);
            }
        }));
    }

}
