/*
 * Declares a single operation that refreshes the device's ClientInfo and returns it.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.domain.licensing.ClientInfo;

public interface ISystemInfoHandler {
    ClientInfo refreshClientInfo();
}
