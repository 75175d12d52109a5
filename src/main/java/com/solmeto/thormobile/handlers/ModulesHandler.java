/*
 * Reacts to license and group policy events to start or stop feature modules and to pick the
 * policy that matches the license. The constructor registers itself as a listener on both handlers
 * and loads the last scan times in the background. License type 400 defers to the policy handler's
 * own updates, types 300 and 500 derive a product policy from the product list, and on change
 * other types fall back to the free policy. Policy changes reschedule the license and policy
 * checks, the statistics job, the DLG and antivirus handlers, and recheck device-management
 * permissions.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.os.AsyncTask;

import com.solmeto.thormobile.domain.Constants;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;
import com.solmeto.thormobile.domain.handlers.IDeviceManagementHandler;
import com.solmeto.thormobile.domain.handlers.IDlgHandler;
import com.solmeto.thormobile.domain.handlers.ILicenseHandler;
import com.solmeto.thormobile.domain.handlers.IModulesHandler;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.services.JobServiceHelper;
import com.solmeto.thormobile.services.StatisticsJobService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ModulesHandler implements IModulesHandler, ILicenseListener, IGroupPolicyListener {
    private final Context mAppContext;
    private final ILicenseHandler mLicenseHandler;
    private final IPolicyHandler mPolicyHandler;
    private final ILocalStorageHandler mLocalStorageHandler;
    private final IDlgHandler mDlgHandler;
    private final IAntivirusHandler mAntivirusHandler;
    private final IDeviceManagementHandler mDeviceManagementHandler;

    private Date mLastScanForesight;
    private Date mLastScanVigilance;

    public ModulesHandler(Context context,
                          ILocalStorageHandler localStorageHandler,
                          ILicenseHandler licenseHandler,
                          IPolicyHandler policyHandler,
                          IDlgHandler dlgHandler,
                          IAntivirusHandler antivirusHandler,
                          IDeviceManagementHandler deviceManagementHandler) {
        mAppContext = context;
        mLocalStorageHandler = localStorageHandler;
        mLicenseHandler = licenseHandler;
        mPolicyHandler = policyHandler;
        mDlgHandler = dlgHandler;
        mAntivirusHandler = antivirusHandler;
        mDeviceManagementHandler = deviceManagementHandler;

        mLicenseHandler.addListener(this);
        mPolicyHandler.addListener(this);

        // Runs on a background task, so the last-scan getters can return null until it finishes.
        loadLastScan();
    }

    @Override
    public void forceUpdates() {
        mLicenseHandler.checkUpdates();

        // Expects a license to be present. Type 400 asks the policy handler for updates; any other
        // type has the current policy validated instead.
        int type = mLicenseHandler.getLicense().type;
        if (type != 400) {
            mPolicyHandler.validatePolicy();
        } else {
            mPolicyHandler.checkUpdates();
        }

        // A forced update counts as a foresight scan, and the time is stored so that loadLastScan
        // restores it later.
        mLastScanForesight = new Date();
        mLocalStorageHandler.saveObject("LastScanForesight", mLastScanForesight, Date.class);
    }

    @Override
    public Date getLastScanForesight() {
        return mLastScanForesight;
    }

    @Override
    public Date getLastScanVigilance() {
        return mLastScanVigilance;
    }

    @Override
    public void setLastScanVigilance() {
        mLastScanVigilance = new Date();
        mLocalStorageHandler.saveObject("LastScanVigilance", mLastScanVigilance, Date.class);
    }

    @Override
    public void onPolicyChanged(GroupPolicy groupPolicy) {
        if (groupPolicy.groupPolicyGeneral != null) {
            // The license interval is rescheduled whenever the general section is present; the
            // policy interval is rescheduled only for license type 400.
            mLicenseHandler.reschedule(groupPolicy.groupPolicyGeneral.licensingCheckInterval);

            final int licenseType = mLicenseHandler.getLicense().type;
            if (licenseType == 400) {
                mPolicyHandler.reschedule(groupPolicy.groupPolicyGeneral.policyCheckInterval);
            }
        }

        // A missing DLG section is handled like a disabled one, so both the statistics job and the
        // DLG handler are stopped.
        if (groupPolicy.groupPolicyDLG != null && groupPolicy.groupPolicyDLG.shouldEnableDLG) {
            startStatisticsJob();

            mDlgHandler.start();
        } else {
            stopStatisticsJob();

            mDlgHandler.stop();
        }

        // A missing antivirus section leaves the antivirus handler as it is; when enabled, the
        // hour constant is converted to milliseconds for reschedule.
        if (groupPolicy.groupPolicyAntivirus != null) {
            if (groupPolicy.groupPolicyAntivirus.shouldEnableAntivirus) {
                mAntivirusHandler.reschedule(TimeUnit.HOURS.toMillis(Constants.ANTIVIRUS_SYNC_CMDS_TIMESPAN_HOURS));
            } else {
                mAntivirusHandler.stop();
            }
        }

        // Permissions are checked on every policy change, whichever sections are present.
        mDeviceManagementHandler.checkDeviceManagementPermissions(groupPolicy);
    }

    @Override
    public void onPolicyUpToDate() {
        mDeviceManagementHandler.checkDeviceManagementPermissions(mPolicyHandler.getPolicy());
    }

    @Override
    public void onLicenseChanged(LicenseInfo licenseInfo) {
        // On a change the product policy is set with false. Type 400 leaves the policy alone, and
        // any type other than 300, 400 or 500 falls back to the free policy.
        switch (licenseInfo.type) {
            case 400:
                break;
            case 300:
            case 500:
                if (licenseInfo.products != null && licenseInfo.products.size() > 0) {
                    int desiredProduct = mLicenseHandler.getProductType(licenseInfo.products);
                    mPolicyHandler.setProductPolicy(desiredProduct, false);
                } else {
                    mPolicyHandler.setFreePolicy();
                }
                break;
            default:
                mPolicyHandler.setFreePolicy();
                break;
        }
    }

    @Override
    public void onLicenseActivated(LicenseInfo licenseInfo) {
        // Activation differs from a change: 400 triggers a policy update, 300 and 500 validate
        // first and then set the product policy with true, and other types change nothing.
        switch (licenseInfo.type) {
            case 400:
                mPolicyHandler.checkUpdates();
                break;
            case 300:
            case 500:
                mPolicyHandler.validatePolicy();
                if (licenseInfo.products != null && licenseInfo.products.size() > 0) {
                    int desiredProduct = mLicenseHandler.getProductType(licenseInfo.products);
                    mPolicyHandler.setProductPolicy(desiredProduct, true);
                } else {
                    mPolicyHandler.setFreePolicy();
                }
                break;
            default:
                break;
        }
    }

    private void loadLastScan() {
        AsyncTask.execute(() -> {
            mLastScanForesight = mLocalStorageHandler.getObject("LastScanForesight", Date.class);
            if (mLastScanForesight == null) {
                // Falls back to the "LastScan" key when no "LastScanForesight" entry exists.
                mLastScanForesight = mLocalStorageHandler.getObject("LastScan", Date.class);
            }

            mLastScanVigilance = mLocalStorageHandler.getObject("LastScanVigilance", Date.class);
        });
    }

    private void startStatisticsJob() {
        final long checkInterval = TimeUnit.HOURS.toMillis(Constants.STATISTICS_UPDATE_TIMESPAN_HOURS);
        // Uses StatisticsJobService.JOB_ID, the same id that stopStatisticsJob cancels.
        JobServiceHelper.scheduleJob(mAppContext, StatisticsJobService.class, checkInterval, StatisticsJobService.JOB_ID);
    }

    private void stopStatisticsJob() {
        JobServiceHelper.cancelJob(mAppContext, StatisticsJobService.JOB_ID);
    }
}
