/*
 * Gives the Foresight screen RxJava streams over several Provider handlers. License activation and
 * log upload go through asynchronous ResultCallbacks, while the blocked-domain, whitelist,
 * detection and module-update calls are made synchronously inside the create lambda. The
 * synchronous calls run on whichever thread subscribes, since no scheduler is chosen here, and any
 * exception they throw is caught and sent as onError. The Observable methods emit their result as
 * a single onNext item.
 */
package com.solmeto.thormobile.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public class ForesightViewModel extends ViewModel {


    public Completable activateKey(String licenseKey) {
        // Unlike ActivateLicenseViewModel, this passes false as the second argument to
        // activateLicense.
        return Completable.create(emitter -> Provider.getInstance().licenseHandler.activateLicense(licenseKey, false, new ResultCallback() {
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

    public Completable uploadLogs() {
        // Completion waits for the logging handler's callback, not for uploadLogs to return.
        return Completable.create(emitter -> Provider.getInstance().loggingHandler.uploadLogs(new ResultCallback() {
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

    public Observable<List<DlgModel>> getAllBlockedDomains() {
        return Observable.create(emitter -> {
            try {
                List<DlgModel> domains = Provider.getInstance().dlgHandler.getAllDomains();
                emitter.onNext(domains);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Observable<DlgModelAggregated> getMostBlockedDomain() {
        return Observable.create(emitter -> {
            try {
                DlgModelAggregated domain = Provider.getInstance().dlgHandler.getMostBlockedDomain();
                // RxJava 2 does not allow null in onNext, so a missing result is replaced by an
                // empty DlgModelAggregated. Subscribers then get a default object instead of a
                // NullPointerException delivered as an error.
                if(domain == null) {
                    domain = new DlgModelAggregated();
                }
                emitter.onNext(domain);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable addWhitelist(String domain) {
        // The whitelist change is applied by the time onComplete fires, since addWhitelist runs
        // before it on the same thread.
        return Completable.create(emitter -> {
            try {
                Provider.getInstance().dlgHandler.addWhitelist(domain);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Mirror of addWhitelist: a thrown exception skips onComplete and reaches the subscriber as
     * onError.
     */
    public Completable removeWhitelist(String domain) {
        return Completable.create(emitter -> {
            try {
                Provider.getInstance().dlgHandler.removeWhitelist(domain);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Observable<List<VectorNModel>> getAllDetections() {
        return Observable.create(emitter -> {
            try {
                List<VectorNModel> detections = Provider.getInstance().vectorNHandler.getDetections();
                emitter.onNext(detections);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable forceUpdates() {
        return Completable.create(emitter -> {
            try {
                // Completes once modulesHandler.forceUpdates returns normally.
                Provider.getInstance().modulesHandler.forceUpdates();
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable testVectorN() {
        return Completable.create(emitter -> {
            try {
                // The work here is vectorNHandler.updateDetections, and the stream completes when
                // that call returns.
                Provider.getInstance().vectorNHandler.updateDetections();
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }



}
