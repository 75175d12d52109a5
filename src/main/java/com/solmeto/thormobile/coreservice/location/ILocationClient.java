/*
 * Contract for reporting a device location to the server, with only success or failure signalled
 * back.
 */
package com.solmeto.thormobile.coreservice.location;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.devicemanagement.DeviceLocation;

public interface ILocationClient
{
    void updateLocation(DeviceLocation location, final ResultCallback callback);
}
