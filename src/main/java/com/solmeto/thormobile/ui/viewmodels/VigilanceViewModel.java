/*
 * Drives the antivirus handler from the Vigilance screen, wrapping scan control and infection and
 * exclusion management in RxJava streams. Each method calls the handler synchronously inside the
 * create lambda, so the work runs on the subscribing thread. Each stream completes or emits once
 * the call returns, and any thrown exception becomes onError. The two list queries emit a single
 * onNext item.
 */
package com.solmeto.thormobile.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public class VigilanceViewModel extends ViewModel {


    public Completable startScan() {
        return Completable.create(emitter -> {
            try {
                // initialize is called before every startScan, and setLastScanVigilance only runs
                // if both return without throwing, so a failed start does not update the last-scan
                // record.
                IAntivirusHandler avService = Provider.getInstance().antivirusHandler;
                avService.initialize();
                avService.startScan();
                Provider.getInstance().modulesHandler.setLastScanVigilance();
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable stopScan() {
        return Completable.create(emitter -> {
            try {
                // Calls stopScan directly without initialize, unlike startScan.
                Provider.getInstance().antivirusHandler.stopScan();
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Observable<List<InfectionModel>> getAllInfections() {
        return Observable.create(emitter -> {
            try {
                List<InfectionModel> infections = Provider.getInstance().antivirusHandler.getAllInfections();
                emitter.onNext(infections);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Observable<List<InfectionModel>> getAllExclusions() {
        return Observable.create(emitter -> {
            try {
                // Exclusions come back as InfectionModel items, the same type as infections.
                List<InfectionModel> exclusions = Provider.getInstance().antivirusHandler.getAllExclusions();
                emitter.onNext(exclusions);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable excludeInfection(String infectionGuid) {
        return Completable.create(emitter -> {
            try {
                Provider.getInstance().antivirusHandler.excludeInfection(infectionGuid);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable deleteInfection(String infectionGuid, String filePath) {
        return Completable.create(emitter -> {
            try {
                // Deletion needs both the infection GUID and the file path, passed in that order
                // to the handler.
                Provider.getInstance().antivirusHandler.deleteInfection(infectionGuid, filePath);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Completable setUninstalledInfection(String infectionGuid) {
        return Completable.create(emitter -> {
            try {
                // setUninstalledInfection takes only the GUID; the stream completes once the
                // handler call returns.
                Provider.getInstance().antivirusHandler.setUninstalledInfection(infectionGuid);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Takes a file path as well as the infection GUID, while excludeInfection takes only the GUID.
     */
    public Completable removeExclusion(String infectionGuid, String filePath) {
        return Completable.create(emitter -> {
            try {
                // Arguments go to the handler in the same GUID-then-path order as deleteInfection.
                Provider.getInstance().antivirusHandler.removeExclusion(infectionGuid, filePath);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }


}
