/*
 * Declares control of the domain-blocking feature: start and stop, a VPN status hook, domain
 * lookups, blocked-domain history and whitelist edits, plus the IObserver contract typed to
 * IDlgListener.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.domain.listeners.IObserver;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface IDlgHandler extends IObserver<IDlgListener> {
    void start();
    void stop();

    void vpnStatusChanged();

    /**
     * Returns nothing; the Boolean answer is delivered only through the typed callback.
     */
    void isDomainInfected(@NotNull String domain, @NotNull ResultCallbackTyped<Boolean> callbackTyped);
    List<DlgModel> getAllDomains();
    DlgModelAggregated getMostBlockedDomain();
    void addWhitelist(String domain);
    void removeWhitelist(String domain);
    void deleteOlderHistory();
}
