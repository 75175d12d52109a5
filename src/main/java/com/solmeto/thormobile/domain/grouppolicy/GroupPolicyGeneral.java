/*
 * General section of a group policy with check intervals, feature flags, a language code and
 * optional proxy settings. Equality reaches into ProxyInfo.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class GroupPolicyGeneral {
    public long licensingCheckInterval;
    public long policyCheckInterval;
    public boolean shouldEnableBeta;
    public String languageISO2;
    public boolean shouldEnableProxy;
    /**
     * Unlike the sections in GroupPolicy, this field starts as null. Readers must check for null
     * even when shouldEnableProxy is true.
     */
    public ProxyInfo proxyInfo;
    public boolean shouldEnableWifiOnly;
    public boolean shouldEnableNotifications;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicyGeneral that = (GroupPolicyGeneral) o;
        // The primitives are compared before the two reference fields. proxyInfo equality is
        // decided by ProxyInfo.equals over all five of its fields.
        return licensingCheckInterval == that.licensingCheckInterval &&
                policyCheckInterval == that.policyCheckInterval &&
                shouldEnableBeta == that.shouldEnableBeta &&
                shouldEnableProxy == that.shouldEnableProxy &&
                shouldEnableWifiOnly == that.shouldEnableWifiOnly &&
                shouldEnableNotifications == that.shouldEnableNotifications &&
                Objects.equals(languageISO2, that.languageISO2) &&
                Objects.equals(proxyInfo, that.proxyInfo);
    }

    @Override
    public int hashCode() {
        // The hash covers the same eight fields as equals.
        return Objects.hash(licensingCheckInterval, policyCheckInterval, shouldEnableBeta, languageISO2, shouldEnableProxy, proxyInfo, shouldEnableWifiOnly, shouldEnableNotifications);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicyGeneral.class);
    }
}
