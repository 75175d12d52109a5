/*
 * Declares licensing operations: reading the current LicenseInfo, a scheduler started, stopped or
 * rescheduled by interval, trial, key and batch activation, client notification reporting and
 * update checks. It also carries the IObserver contract typed to ILicenseListener.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.licensing.ProductInfo;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.domain.listeners.IObserver;

import java.util.List;

public interface ILicenseHandler extends IObserver<ILicenseListener> {
    LicenseInfo getLicense();

    /**
     * Reduces a whole list of ProductInfo entries to one int product type.
     */
    int getProductType(List<ProductInfo> productInfoList);

    void start(long interval);
    void stop();
    void reschedule(long newInterval);

    /**
     * The three activation calls return nothing; their outcome reaches the caller only through the
     * ResultCallback.
     */
    void activateTrial(String email, ResultCallback callback);
    void activateLicense(String licenseKey, boolean regenerate, ResultCallback callback);
    void activateBatchLicense(String batchKey, ResultCallback resultCallback);
    void reportClientInfoNotification(int notificationType, boolean isReportActive);
    void checkUpdates();
}
