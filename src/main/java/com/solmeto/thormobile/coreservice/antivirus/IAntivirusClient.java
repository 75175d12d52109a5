/*
 * Contract for the antivirus client: it reports a batch of infection records and fetches pending
 * commands or exclusions as InfectionInfo lists, each answering through a callback.
 */
package com.solmeto.thormobile.coreservice.antivirus;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;

import java.util.List;

public interface IAntivirusClient {
    void reportOrUpdateStatistics(List<? extends InfectionInfo> infectionInfo, ResultCallback resultCallback);
    void getPendingCommands(ResultCallbackTyped<List<InfectionInfo>> resultCallback);
    void getExclusions(ResultCallbackTyped<List<InfectionInfo>> resultCallback);
}
