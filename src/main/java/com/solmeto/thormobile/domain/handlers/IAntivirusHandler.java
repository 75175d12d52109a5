/*
 * Declares the antivirus operations: service setup and refresh, a periodic scheduler controlled by
 * an interval, forced manual scans, engine status, and listing, excluding or deleting infections
 * keyed by an infection GUID. It also carries the IObserver contract typed to IAntivirusListener.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.domain.listeners.IObserver;

import java.util.List;

public interface IAntivirusHandler extends IObserver<IAntivirusListener> {

    /*Service related commands*/
    void initialize();
    void update();

    /*Scheduler related commands*/
    void start(long interval);
    void stop();
    void reschedule(long newInterval);

    /*Scheduler forced/manual scan*/
    void startScan();
    void stopScan();

    int getAVEngineStatus();

    List<InfectionModel> getAllInfections();
    List<InfectionModel> getAllExclusions();
    void excludeInfection(String infectionGuid);
    void removeExclusion(String infectionGuid, String filePath);

    /**
     * Declared to throw a checked Exception, so every caller must catch or propagate a failed
     * deletion.
     */
    void deleteInfection(String infectionGuid, String filePath) throws Exception;
    void setUninstalledInfection(String infectionGuid);
    void syncCmds();
}
