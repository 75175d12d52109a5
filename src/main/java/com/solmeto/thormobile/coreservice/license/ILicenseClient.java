/*
 * Contract for asynchronous license calls: reading the current license info, activating a license
 * and activating a trial, each returning a LicenseInfo through a typed callback.
 */
package com.solmeto.thormobile.coreservice.license;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;

public interface ILicenseClient
{
    void getLicenseInfo(final ResultCallbackTyped<LicenseInfo> callback);
    void activateLicense(LicenseInfo licenseInfo, boolean isInstaller, final ResultCallbackTyped<LicenseInfo> callback);
    void activateTrial(LicenseInfo licenseInfo, int trialProductType, boolean isInstaller, final ResultCallbackTyped<LicenseInfo> callback);
}
