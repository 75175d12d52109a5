/*
 * Callbacks that receive the license info when a license is activated or when it changes.
 */
package com.solmeto.thormobile.domain.listeners;

import com.solmeto.thormobile.domain.licensing.LicenseInfo;

public interface ILicenseListener {
    void onLicenseActivated(LicenseInfo licenseInfo);
    void onLicenseChanged(LicenseInfo licenseInfo);
}
