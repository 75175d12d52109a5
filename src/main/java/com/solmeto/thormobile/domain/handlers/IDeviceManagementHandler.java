/*
 * Declares device-management actions: a permission check against a GroupPolicy, remote lock, wipe
 * and location update requests.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;

public interface IDeviceManagementHandler {
    void checkDeviceManagementPermissions(GroupPolicy groupPolicy);
    void lockDevice();
    void wipeDevice();
    void requestLocationUpdates();
}
