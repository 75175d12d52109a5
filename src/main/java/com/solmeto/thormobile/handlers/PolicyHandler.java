/*
 * Keeps the device's group policy in memory and in local storage under the key "GroupPolicy",
 * fills gaps from built-in defaults, schedules the periodic policy job and tells registered
 * listeners about changes. getPolicy loads the stored copy lazily and runs validatePolicy on it,
 * which merges missing sections and zero or null values from getDefaultPolicy. Every change path
 * ends in setPolicy, which writes storage first, then the cached field, then hands onPolicyChanged
 * for each listener to AsyncTask. checkUpdates sends the cached id and modification date to the
 * client and, on a reply, either stores the new policy or reports it as up to date. The toggle
 * setters edit the one cached instance on background threads.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.grouppolicy.IGroupPolicyClient;
import com.solmeto.thormobile.domain.Constants;
import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.services.JobServiceHelper;
import com.solmeto.thormobile.services.PolicyJobService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PolicyHandler implements IPolicyHandler {

    private static final String TAG = "PolicyHandler";
    private final Context mAppContext;
    private final ILocalStorageHandler mLocalStorageHandler;
    private final IGroupPolicyClient mGroupPolicyClient;

    private GroupPolicy mGroupPolicy;
    /**
     * A CopyOnWriteArrayList lets the notify loops iterate while other threads add or remove
     * listeners.
     */
    private List<IGroupPolicyListener> mGroupPolicyListeners;

    /**
     * The interval last passed to start through reschedule, kept only in memory and starting at 0;
     * calling start or stop directly does not update it.
     */
    private long currentJobTimeSpan;

    public PolicyHandler(Context appContext, ILocalStorageHandler localStorageHandler, IGroupPolicyClient groupPolicyClient) {
        this.mAppContext = appContext;
        this.mLocalStorageHandler = localStorageHandler;
        this.mGroupPolicyClient = groupPolicyClient;
        this.mGroupPolicyListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void start(long jobTimeSpan) {
        JobServiceHelper.scheduleJob(mAppContext, PolicyJobService.class, jobTimeSpan, PolicyJobService.JOB_ID);
    }

    @Override
    public void stop() {
        JobServiceHelper.cancelJob(mAppContext, PolicyJobService.JOB_ID);
    }

    @Override
    public void reschedule(long jobTimeSpan) {
        // If the job is running with the same interval nothing happens; for example, running at 6
        // hours, reschedule(6h) is a no-op while reschedule(12h) cancels and re-schedules. Because
        // the field starts at 0 after a process restart, the first reschedule with any nonzero
        // interval restarts a job that is already running.
        if(JobServiceHelper.isJobRunning(mAppContext, PolicyJobService.JOB_ID)) {
            if(this.currentJobTimeSpan != jobTimeSpan) {
                stop();
                this.currentJobTimeSpan =  jobTimeSpan;
                start(this.currentJobTimeSpan);
            }
        } else {
            this.currentJobTimeSpan =  jobTimeSpan;
            start(this.currentJobTimeSpan);
        }
    }

    @Override
    public void checkUpdates() {
        GroupPolicy currentPolicy = getPolicy();
        // These values let the client ask for a policy only if it differs; a null result in the
        // callback means the server reports no change.
        Integer policyId = null;
        Date lastModifiedDate = null;
        if(currentPolicy != null) {
            policyId = currentPolicy.id;
            lastModifiedDate = currentPolicy.lastModifiedDate;
        }

        mGroupPolicyClient.tryGetPolicy(policyId, lastModifiedDate, new ResultCallbackTyped<GroupPolicy>() {
            @Override
            public void onResult(GroupPolicy result) {
                // The reply is handled on AsyncTask's default executor, so the storage write in
                // setPolicy and the comparison run off the callback's thread.
                AsyncTask.execute(() -> {
                    try {
                        if (result == null) {
                            // already up to date
                            Log.e(TAG, "Policy is already up to date!");
                            notifyPolicyUpToDate();
                        } else {
                            GroupPolicy currentPolicy = getPolicy();
                            // A result is stored if nothing is cached, the ids differ or the dates
                            // differ; Objects.equals treats two null dates as equal. A result
                            // matching both id and date is reported as up to date, the same as a
                            // null result.
                            if (currentPolicy == null || currentPolicy.id != result.id || !Objects.equals(currentPolicy.lastModifiedDate, result.lastModifiedDate)) {
                                Log.i(TAG, "New policy available: " + result.toString());
                                setPolicy(result);
                            } else {
                                notifyPolicyUpToDate();
                            }
                        }
                    } catch (Exception e) {
                        // Failures from storage or the comparison are only logged, so listeners
                        // hear neither a change nor an up-to-date signal.
                        Log.e(TAG, "Try get policy error: " + e.toString());
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                // Client errors are only logged; the cached policy and the listeners are
                // untouched.
                Log.e(TAG, "Try get policy error: " + error.toString());
            }
        });
    }

    @Override
    public GroupPolicy getPolicy() {
        // On the first call the stored copy is read and validated; validatePolicy always ends in
        // setPolicy, so each first load rewrites storage and fires onPolicyChanged even if nothing
        // was filled in.
        if (mGroupPolicy == null) {
            mGroupPolicy = mLocalStorageHandler.getObject("GroupPolicy", GroupPolicy.class);
            validatePolicy();
        }
        return mGroupPolicy;
    }

    private GroupPolicy getDefaultPolicy()
    {
        // Intervals are in milliseconds, so 24 hours becomes 86,400,000. The id is left as the new
        // object holds it, and the date is the current time. The assignments rely on a new
        // GroupPolicy already holding its section objects.
        GroupPolicy defaultPolicy = new GroupPolicy();
        defaultPolicy.lastModifiedDate = new Date();
        defaultPolicy.groupPolicyGeneral.licensingCheckInterval = TimeUnit.HOURS.toMillis(24);
        defaultPolicy.groupPolicyGeneral.policyCheckInterval = TimeUnit.HOURS.toMillis(Constants.DEFAULT_POLICY_CHECK_HOURS);
        defaultPolicy.groupPolicyGeneral.shouldEnableBeta = false;
        defaultPolicy.groupPolicyGeneral.languageISO2 = "EN";
        defaultPolicy.groupPolicyGeneral.shouldEnableProxy = false;
        defaultPolicy.groupPolicyGeneral.proxyInfo = null;
        defaultPolicy.groupPolicyGeneral.shouldEnableWifiOnly = true;
        defaultPolicy.groupPolicyGeneral.shouldEnableNotifications = true;

        defaultPolicy.groupPolicyDLG.shouldEnableDLG = true;
        defaultPolicy.groupPolicyDLG.dlgCheckInterval = TimeUnit.HOURS.toMillis(24);
        defaultPolicy.groupPolicyDLG.shouldEnableWhitelist = true;
        defaultPolicy.groupPolicyDLG.whitelistDomains = "";
        defaultPolicy.groupPolicyDLG.shouldEnableBlacklist = false;
        defaultPolicy.groupPolicyDLG.blacklistDomains = "";
        defaultPolicy.groupPolicyVectorN.shouldEnableVectorN = true;
        defaultPolicy.groupPolicyAntivirus.shouldEnableAntivirus = true;
        defaultPolicy.groupPolicyAntivirus.updatesCheckInterval = TimeUnit.HOURS.toMillis(Constants.DEFAULT_ANTIVIRUS_UPDATES_CHECK_HOURS);
        defaultPolicy.groupPolicyDeviceManagement.shouldEnableDeviceManagement = false;
        defaultPolicy.groupPolicyDeviceManagement.shouldEnableLocateDevice = false;
        defaultPolicy.groupPolicyDeviceManagement.shouldEnableLockDevice = false;
        defaultPolicy.groupPolicyDeviceManagement.shouldEnableWipeDevice = false;

        return defaultPolicy;
    }

    @Override
    public void validatePolicy() {
        // A fresh default object is built on every call, so its sections can be moved into the
        // cached policy without being shared with another instance.
        GroupPolicy groupPolicy = getDefaultPolicy();

        // With nothing stored, the full default policy becomes the cached and saved policy.
        if (mGroupPolicy == null) {
            setPolicy(groupPolicy);
            return;
        }
        //group policy
        if (mGroupPolicy.groupPolicyGeneral == null) {
            mGroupPolicy.groupPolicyGeneral = groupPolicy.groupPolicyGeneral;
        } else {
            // A zero interval counts as unset: the ternary picks which object to read from. A
            // stored licensingCheckInterval of 0 becomes 86,400,000, and a policyCheckInterval of
            // 0 becomes DEFAULT_POLICY_CHECK_HOURS in milliseconds. Booleans in existing sections
            // are never replaced, since false is a valid value.
            mGroupPolicy.groupPolicyGeneral.licensingCheckInterval = (mGroupPolicy.groupPolicyGeneral.licensingCheckInterval != 0 ? mGroupPolicy.groupPolicyGeneral : groupPolicy.groupPolicyGeneral).licensingCheckInterval;
            mGroupPolicy.groupPolicyGeneral.policyCheckInterval = (mGroupPolicy.groupPolicyGeneral.policyCheckInterval != 0 ? mGroupPolicy.groupPolicyGeneral : groupPolicy.groupPolicyGeneral).policyCheckInterval;
        }

        //dlg group policy
        if (mGroupPolicy.groupPolicyDLG == null) {
            mGroupPolicy.groupPolicyDLG = groupPolicy.groupPolicyDLG;
        } else {
            mGroupPolicy.groupPolicyDLG.dlgCheckInterval = (mGroupPolicy.groupPolicyDLG.dlgCheckInterval != 0 ? mGroupPolicy.groupPolicyDLG : groupPolicy.groupPolicyDLG).dlgCheckInterval;
            // A null domain list is replaced with the default empty string; an existing empty
            // string is kept as is.
            mGroupPolicy.groupPolicyDLG.whitelistDomains = (mGroupPolicy.groupPolicyDLG.whitelistDomains != null ? mGroupPolicy.groupPolicyDLG : groupPolicy.groupPolicyDLG).whitelistDomains;
            mGroupPolicy.groupPolicyDLG.blacklistDomains = (mGroupPolicy.groupPolicyDLG.blacklistDomains != null ? mGroupPolicy.groupPolicyDLG : groupPolicy.groupPolicyDLG).blacklistDomains;
        }

        //vectorN
        if (mGroupPolicy.groupPolicyVectorN == null) {
            // VectorN and device-management sections are only replaced whole when missing; their
            // fields are not checked.
            mGroupPolicy.groupPolicyVectorN = groupPolicy.groupPolicyVectorN;
        }

        //antivirus
        if (mGroupPolicy.groupPolicyAntivirus == null) {
            mGroupPolicy.groupPolicyAntivirus = groupPolicy.groupPolicyAntivirus;
        } else {
            mGroupPolicy.groupPolicyAntivirus.updatesCheckInterval = (mGroupPolicy.groupPolicyAntivirus.updatesCheckInterval != 0 ? mGroupPolicy.groupPolicyAntivirus : groupPolicy.groupPolicyAntivirus).updatesCheckInterval;
            // A null action list takes the default object's list, which getDefaultPolicy does not
            // set.
            mGroupPolicy.groupPolicyAntivirus.avPolicyActions = (mGroupPolicy.groupPolicyAntivirus.avPolicyActions != null ? mGroupPolicy.groupPolicyAntivirus : groupPolicy.groupPolicyAntivirus).avPolicyActions;
        }

        //device management
        if (mGroupPolicy.groupPolicyDeviceManagement == null) {
            mGroupPolicy.groupPolicyDeviceManagement = groupPolicy.groupPolicyDeviceManagement;
        }

        // Saves and notifies even when no field was filled in.
        setPolicy(mGroupPolicy);
    }

    @Override
    public void setDlgState(boolean shouldEnableDlg) {
        // The toggle setters do read-modify-write on a background task and return before the
        // change is stored. Each relies on the section being non-null, which validatePolicy
        // ensures once the policy is loaded.
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            policy.groupPolicyDLG.shouldEnableDLG = shouldEnableDlg;
            setPolicy(policy);
        });
    }

    @Override
    public void setVectorNState(boolean shouldEnableVectorN) {
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            policy.groupPolicyVectorN.shouldEnableVectorN = shouldEnableVectorN;
            setPolicy(policy);
        });
    }

    @Override
    public void setAntivirusState(boolean shouldEnableAntivirus) {
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            policy.groupPolicyAntivirus.shouldEnableAntivirus = shouldEnableAntivirus;
            setPolicy(policy);
        });
    }

    @Override
    public void setWifiOnlyState(boolean shouldEnableWifiOnly) {
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            policy.groupPolicyGeneral.shouldEnableWifiOnly = shouldEnableWifiOnly;
            setPolicy(policy);
        });
    }

    @Override
    public void setNotificationsState(boolean shouldEnableNotifications) {
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            policy.groupPolicyGeneral.shouldEnableNotifications = shouldEnableNotifications;
            setPolicy(policy);
        });
    }

    @Override
    public void setWhitelist(String whitelist) {
        AsyncTask.execute(() -> {
            GroupPolicy policy = getPolicy();
            // A null whitelist is stored as given; it only becomes "" when validatePolicy runs
            // again.
            policy.groupPolicyDLG.whitelistDomains = whitelist;
            setPolicy(policy);
        });
    }

    @Override
    public void setFreePolicy() {
        // Unlike the toggles, this runs on the caller's thread. It turns off four features and
        // stamps a new modification date before saving.
        GroupPolicy policy = getPolicy();
        policy.groupPolicyDLG.shouldEnableDLG = false;
        policy.groupPolicyVectorN.shouldEnableVectorN = false;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = false;
        policy.groupPolicyDeviceManagement.shouldEnableDeviceManagement = false;
        policy.lastModifiedDate = new Date();
        setPolicy(policy);
    }

    @Override
    public void setProductPolicy(int productId, boolean active) {
        GroupPolicy policy = getPolicy();
        if (active) {
            // With active true: 100 turns on DLG and VectorN and, through the second switch, turns
            // off antivirus; 200 turns on antivirus and turns off DLG and VectorN; 300 turns on
            // all three. With active false: 100 only turns off antivirus, 200 turns off DLG and
            // VectorN, and 300 changes nothing. Any other id only updates the date and saves.
            switch (productId) {
                case 100:
                    policy.groupPolicyDLG.shouldEnableDLG = true;
                    policy.groupPolicyVectorN.shouldEnableVectorN = true;
                    break;
                case 200:
                    policy.groupPolicyAntivirus.shouldEnableAntivirus = true;
                    break;
                case 300:
                    policy.groupPolicyDLG.shouldEnableDLG = true;
                    policy.groupPolicyVectorN.shouldEnableVectorN = true;
                    policy.groupPolicyAntivirus.shouldEnableAntivirus = true;
                    break;
            }
        }
        // features not covered by the product are turned off
        switch (productId) {
            case 100:
                policy.groupPolicyAntivirus.shouldEnableAntivirus = false;
                break;
            case 200:
                policy.groupPolicyDLG.shouldEnableDLG = false;
                policy.groupPolicyVectorN.shouldEnableVectorN = false;
                break;
        }
        policy.lastModifiedDate = new Date();
        setPolicy(policy);
    }

    @Override
    public List<AVPolicyAction> getExclusions() {
        // Reads the field directly instead of calling getPolicy, so before the first load it
        // returns a new empty list. Otherwise it returns the cached list itself, and changes to it
        // alter the cached policy.
        if (mGroupPolicy != null && mGroupPolicy.groupPolicyAntivirus != null && mGroupPolicy.groupPolicyAntivirus.avPolicyActions != null) {
            return mGroupPolicy.groupPolicyAntivirus.avPolicyActions;
        } else return new ArrayList<>();
    }

    private void setPolicy(GroupPolicy groupPolicy) {
        // Storage is written before the field changes, so a failing save leaves the old cached
        // policy in place, and no listener is notified.
        mLocalStorageHandler.saveObject("GroupPolicy", groupPolicy, GroupPolicy.class);
        mGroupPolicy = groupPolicy;
        notifyPolicyChanged(groupPolicy);
    }

    private void notifyPolicyChanged(GroupPolicy groupPolicy) {
        for (IGroupPolicyListener listener : mGroupPolicyListeners) {
            // Each listener gets its own background task holding the same policy object, so
            // setPolicy returns before any listener runs.
            AsyncTask.execute(() -> listener.onPolicyChanged(groupPolicy));
        }
    }

    private void notifyPolicyUpToDate() {
        for (IGroupPolicyListener listener : mGroupPolicyListeners) {
            AsyncTask.execute(() -> listener.onPolicyUpToDate());
        }
    }

    @Override
    public void addListener(IGroupPolicyListener listener) {
        // The equals-based check stops a listener from being added twice, so it gets one callback
        // per event.
        if (!mGroupPolicyListeners.contains(listener))
            mGroupPolicyListeners.add(listener);
    }

    @Override
    public void removeListener(IGroupPolicyListener listener) {
        mGroupPolicyListeners.remove(listener);
    }
}
