/*
 * Checks the stored license at start-up, completing only when Provider.getLicense returns a
 * LicenseInfo whose email is non-null and non-empty, after which it also calls getPolicy.
 */
package com.solmeto.thormobile.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;

import io.reactivex.Completable;

public class StartViewModel extends ViewModel {


    public Completable validateLoginToken() {
        return Completable.create(emitter -> {
            try {
                LicenseInfo result = Provider.getInstance().getLicense();
                if (result != null) {
                    // A license without an email also resets the login token before failing with
                    // the same message as a null license.
                    if (result.email == null || result.email.equals("")) {
                        Provider.getInstance().resetLoginToken();
                        emitter.onError(new Exception("Result is null"));
                    } else {
                        // An exception from getPolicy goes to onError instead of completion.
                        Provider.getInstance().getPolicy();
                        emitter.onComplete();
                    }
                } else {
                    emitter.onError(new Exception("Result is null"));
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

        });
    }

}
