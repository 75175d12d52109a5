/*
 * Contract for sending one client info notification to the service, with completion reported
 * through a ResultCallback.
 */
package com.solmeto.thormobile.coreservice.clientinfonotifications;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.licensing.ClientInfoNotification;

public interface IClientInfoNotificationsClient {
    void reportNotification(ClientInfoNotification clientInfoNotification, ResultCallback resultCallback);
}
