/*
 * Declares the group policy operations: a scheduler driven by an interval, update checks, reading
 * and validating the current GroupPolicy, and per-feature setters for antivirus, notifications,
 * domain blocking, VectorN, Wi-Fi only and whitelisting. It also carries the IObserver contract
 * typed to IGroupPolicyListener.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.IObserver;

import java.util.List;

public interface IPolicyHandler extends IObserver<IGroupPolicyListener> {
    void start(long interval);
    void stop();
    void reschedule(long newInterval);
    void checkUpdates();
    GroupPolicy getPolicy();

    void setFreePolicy();
    /**
     * The forceSet flag lets a caller request the product policy be applied even when the
     * implementation would otherwise skip it.
     */
    void setProductPolicy(int productType, boolean forceSet);
    void setAntivirusState(boolean enabled);
    void setNotificationsState(boolean enabled);
    void setDlgState(boolean enabled);
    void setVectorNState(boolean enabled);
    void setWifiOnlyState(boolean enabled);
    void setWhitelist(String domain);
    List<AVPolicyAction> getExclusions();

    void validatePolicy();
}
