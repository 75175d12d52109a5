/*
 * Callbacks fired when a domain is blocked or the VPN status changes.
 */
package com.solmeto.thormobile.domain.listeners;

public interface IDlgListener {
    void onDomainBlocked();
    void onVpnStatusChanged();
}
