/*
 * Decides whether a domain should be blocked, keeps the domain whitelist that is stored in group
 * policy, records blocked domains in a local database, and starts or stops DlgFilterService. A
 * lookup walks the subdomains of a domain through the policy whitelist, the policy blacklist and
 * the FilterManager's local list. A local hit is confirmed by the server unless it is already
 * cached in memory. A confirmed domain is cached, logged to the server, saved to the database and
 * announced to registered listeners. Connectivity broadcasts reach onReceive only after
 * registerOnConnectionChangeReceiver and are only logged.
 */
package com.solmeto.thormobile.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.dlg.IDlgClient;
import com.solmeto.thormobile.domain.Constants;
import com.solmeto.thormobile.domain.dlg.DomainReportInfo;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;
import com.solmeto.thormobile.domain.dlg.enums.ActionType;
import com.solmeto.thormobile.domain.dlg.enums.ProtocolType;
import com.solmeto.thormobile.domain.dlg.enums.ResolutionType;
import com.solmeto.thormobile.domain.dlg.filter.FilterManager;
import com.solmeto.thormobile.domain.dlg.helper.heimdalold.DomainsHelper;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicyDLG;
import com.solmeto.thormobile.domain.handlers.IDlgHandler;
import com.solmeto.thormobile.domain.handlers.ILicenseHandler;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.db.IDlgDbHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.services.DlgFilterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DlgHandler extends BroadcastReceiver implements IDlgHandler {

    private final Context mAppContext;
    private final ILocalStorageHandler mLocalStorageHandler;
    private final IPolicyHandler mPolicyHandler;
    private final ILicenseHandler mLicenseHandler;
    private final IDlgDbHandler mDlgDbHandler;
    private final IDlgClient mDlgClient;
    private final FilterManager mFilterManager;
    /**
     * Copy-on-write because listeners are notified from background threads, such as the lookup
     * path, while they can be added or removed from other threads; each loop iterates over a
     * snapshot.
     */
    private List<IDlgListener> mDlgListeners;

    /**
     * Holds domains that the server confirmed as infected; entries are only added and last for the
     * life of this instance.
     */
    HashSet<String> mInfectedDomainCache;

    public DlgHandler(Context appContext, ILocalStorageHandler localStorageHandler,
                      IPolicyHandler policyHandler, ILicenseHandler licenseHandler, IDlgDbHandler dlgDbHandler,
                      IDlgClient dlgClient) {
        this.mAppContext = appContext;
        this.mLocalStorageHandler = localStorageHandler;
        this.mPolicyHandler = policyHandler;
        this.mLicenseHandler = licenseHandler;
        this.mDlgDbHandler = dlgDbHandler;
        this.mDlgClient = dlgClient;
        // Shares the storage handler and client with this class; it both owns the local domain
        // list and checks it for updates.
        mFilterManager = new FilterManager(mAppContext, localStorageHandler, mDlgClient);

        mDlgListeners = new CopyOnWriteArrayList<>();
        mInfectedDomainCache = new HashSet<>();
    }

    @Override
    public void start() {
        Logger.debug("Start dlg module.");

        try {
            // The filter service is started only after the update check succeeds; errors reported
            // through the callback are ignored, and exceptions thrown directly are only logged.
            mFilterManager.checkForUpdate(new ResultCallback() {
                @Override
                public void onSuccess() {
                    final Intent intent = new Intent(mAppContext, DlgFilterService.class);
                    mAppContext.startService(intent);
                    Logger.debug("Ready to start VPN");
                }

                @Override
                public void onError(Exception ex) {
                }
            });
        } catch (Exception ex) {
            Logger.debug(ex.toString());
        }
    }

    @Override
    public void stop() {
        Logger.debug("Stop dlg module.");
        DlgFilterService.stop();
    }

    @Override
    public void isDomainInfected(String domain, ResultCallbackTyped<Boolean> callback) {
        // The whole check runs off the caller's thread; the result always comes back through
        // callback, possibly on the server callback's thread.
        AsyncTask.execute(() -> {
            GroupPolicyDLG config = mPolicyHandler.getPolicy().groupPolicyDLG;
            boolean isDomainMalicious = false;

            // Returned as a HashSet, so subdomains are checked in no fixed order; within one
            // subdomain the whitelist is checked before the blacklist.
            HashSet<String> subdomains = DomainsHelper.getSubdomains(domain);

            for (String subdomain : subdomains) {
                // Entries are split on commas and compared exactly, with no trimming or case
                // folding: for example, "a.com,b.com" matches "b.com", but "a.com, b.com" does
                // not.
                if (config.shouldEnableWhitelist && Arrays.asList(config.whitelistDomains.split(",")).contains(subdomain)) {
                    callback.onResult(false);

                    return;
                }

                if (mPolicyHandler.getPolicy().groupPolicyDLG.shouldEnableBlacklist &&
                        Arrays.asList(config.blacklistDomains.split(",")).contains(subdomain)) {
                    callback.onResult(true);

                    return;
                }

                // The loop stops at the first local hit; whitelist and blacklist checks for the
                // remaining subdomains are skipped.
                isDomainMalicious = mFilterManager.isDomainInfected(subdomain);

                // domain was found in local file
                if (isDomainMalicious)
                    break;
            }

            if (!isDomainMalicious) {
                // domain wasn't found in the local list, so it is not infected
                callback.onResult(false);

                return;
            }

            // domain found malicious into local list of infected domains
            Logger.debug("Domain: " + domain + " found malicious.");

            // check the in-memory cache of domains already confirmed as infected by the server
            for (String subdomain : subdomains) {
                // Every subdomain is looked up in the cache, while a confirmed result stores the
                // domain exactly as it was queried.
                if (mInfectedDomainCache.contains(subdomain)) {
                    Logger.debug("Domain: " + domain + " found in cache as malicious. Return result.");
                    // domain was found in cache, return result...
                    callback.onResult(true);

                    return;
                }
            }

            // domain is not cached yet, so double check with the server
            LicenseInfo license = mLicenseHandler.getLicense();

            ProxyAndTrafficActionInfo actionInfo = new ProxyAndTrafficActionInfo();
            actionInfo.url = domain;
            actionInfo.timestamp = new Date();
            actionInfo.action = ActionType.DnsResponse;
            actionInfo.resolution = ResolutionType.DnsResponseBlocked;
            actionInfo.processName = "-";
            actionInfo.ips = "-";
            actionInfo.cNames = "-";
            actionInfo.protocol = ProtocolType.IPv4;
            // The username comes from the current license; the other fields describe a blocked DNS
            // response for this domain.
            actionInfo.activeUsername = license.clientInfo.username;

            Logger.debug("Ask server for domain: " + domain);

            // The server check and every later step run only for domains that the local list flags
            // and the cache does not hold.
            mDlgClient.getDomainReportInfo(actionInfo, new ResultCallbackTyped<DomainReportInfo>() {
                @Override
                public void onResult(DomainReportInfo info) {
                    if (info.isInfected) {
                        // server confirmed that it is a malicious domain
                        Logger.debug("Server response for domain: " + domain + " is " + info.isInfected);

                        // The caller gets its answer before caching, server logging and the
                        // database write take place.
                        callback.onResult(true);
                        mInfectedDomainCache.add(domain);
                        Logger.debug("Add domain: " + domain + " in cache.");

                        logMaliciousDomain(actionInfo, info);
                    } else {
                        // server did not confirm; the local list flagged it, so it is still reported
                        // as infected but not cached, and the server will be queried at every request.
                        callback.onResult(true);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // A server failure goes to the caller as an error and not as a result, so no
                    // true or false is delivered.
                    callback.onError(ex);
                }
            });
        });
    }

    @Override
    public List<DlgModel> getAllDomains() {
        return mDlgDbHandler.getAll();
    }

    @Override
    public DlgModelAggregated getMostBlockedDomain() {
        return mDlgDbHandler.getMostBlocked();
    }

    @Override
    public void addListener(IDlgListener listener) {
        // The membership check keeps a listener from being registered twice and notified twice.
        if (!mDlgListeners.contains(listener)) {
            mDlgListeners.add(listener);
        }
    }

    @Override
    public void removeListener(IDlgListener listener) {
        mDlgListeners.remove(listener);
    }

    /**
     * The whitelist is stored as one comma-separated string, for example "a.com" plus "b.com"
     * gives "a.com,b.com". If the domain is already one of its entries, nothing changes,
     * including the database flag.
     */
    @Override
    public void addWhitelist(String domain) {
        String val = mPolicyHandler.getPolicy().groupPolicyDLG.whitelistDomains;

        if (val != null && !val.isEmpty()) {
            if (Arrays.asList(val.split(",")).contains(domain)) {
                return;
            }

            val += "," + domain;
        } else {
            val = domain;
        }

        // Reached only for a domain that is new to the list; the database flag is set before the
        // policy string is saved.
        mDlgDbHandler.setIsWhitelisted(domain, true);

        mPolicyHandler.setWhitelist(val);
    }

    @Override
    public void removeWhitelist(String domain) {
        GroupPolicy policy = mPolicyHandler.getPolicy();

        // A null whitelist is treated as empty; only the first matching entry is removed. For
        // example, "a.com,b.com" minus "a.com" gives "b.com", and an empty list stays "". The
        // database flag is cleared even when the domain was absent.
        String val = policy.groupPolicyDLG.whitelistDomains != null ? policy.groupPolicyDLG.whitelistDomains : "";

        List<String> lst = new ArrayList<>(Arrays.asList(val.split(",")));
        lst.remove(domain);

        mDlgDbHandler.setIsWhitelisted(domain, false);

        mPolicyHandler.setWhitelist(TextUtils.join(",", lst));
    }

    @Override
    public void deleteOlderHistory() {
        // The age cutoff is the fixed number of days in Constants.DLG_HISTORY_TIMESPAN_DAYS.
        mDlgDbHandler.deleteOlderHistory(Constants.DLG_HISTORY_TIMESPAN_DAYS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity changes are only logged; nothing is restarted here.
        Logger.debug("Conenction was changed!");
    }

    @Override
    public void vpnStatusChanged() {
        notifyVpnStatusChanged();
    }

    /**
     * The server log call runs asynchronously and its outcome is only logged; the database record
     * and the listener notification do not wait for it. The record is always stored as not
     * whitelisted.
     */
    final void logMaliciousDomain(ProxyAndTrafficActionInfo actionInfo, DomainReportInfo reportInfo) {
        mDlgClient.logMaliciousDomain(actionInfo, new ResultCallback() {
            @Override
            public void onSuccess() {
                Logger.debug("Domain");
            }

            @Override
            public void onError(Exception ex) {
                Logger.debug(ex.toString());
            }
        });

        // add domain to device list
        DlgModel dlgModel = new DlgModel();
        dlgModel.domain = actionInfo.url;
        dlgModel.threatType = reportInfo.threatType;
        dlgModel.timestamp = actionInfo.timestamp;
        dlgModel.isWhitelisted = false;
        mDlgDbHandler.add(dlgModel);

        notifyDomainBlocked();
    }

    /**
     * Registers this instance for connectivity broadcasts; a registration failure is logged and
     * not propagated.
     */
    private void registerOnConnectionChangeReceiver() {
        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mAppContext.registerReceiver(this, filter);
        } catch (Exception ex) {
            Logger.debug("Unable to register receiver: " + ex.toString());
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, which is caught and only logged.
     */
    private void unregisterOnConnectionChangeReceiver() {
        try {
            mAppContext.unregisterReceiver(this);
        } catch (Exception ex) {
            Logger.debug("Unable to unregister receiver: " + ex.toString());
        }
    }

    private void notifyDomainBlocked() {
        for (IDlgListener listener : mDlgListeners) {
            listener.onDomainBlocked();
        }
    }

    private void notifyVpnStatusChanged() {
        for (IDlgListener listener : mDlgListeners) {
            listener.onVpnStatusChanged();
        }
    }
}
