/*
 * Builds and holds one process-wide graph of objects. It opens two databases for DAOs and wraps
 * them in database handlers. Server clients share one CoreServiceRequestQueue and the local
 * storage handler, and domain handlers are built from those clients and from each other.
 * injectAppContext must run before getInstance is useful, as App.onCreate does. Callers then read
 * the public handler fields directly or use the small delegating methods.
 */
package com.solmeto.thormobile.comproot;

import android.content.Context;
import android.util.Log;

import com.solmeto.thormobile.coreservice.antivirus.AntivirusCoreClient;
import com.solmeto.thormobile.coreservice.antivirus.IAntivirusClient;
import com.solmeto.thormobile.coreservice.clientinfonotifications.ClientInfoNotificationsCoreClient;
import com.solmeto.thormobile.coreservice.clientinfonotifications.IClientInfoNotificationsClient;
import com.solmeto.thormobile.coreservice.dlg.DlgCoreClient;
import com.solmeto.thormobile.coreservice.dlg.IDlgClient;
import com.solmeto.thormobile.coreservice.grouppolicy.GroupPolicyCoreClient;
import com.solmeto.thormobile.coreservice.grouppolicy.IGroupPolicyClient;
import com.solmeto.thormobile.coreservice.license.ILicenseClient;
import com.solmeto.thormobile.coreservice.license.LicenseCoreClient;
import com.solmeto.thormobile.coreservice.location.ILocationClient;
import com.solmeto.thormobile.coreservice.location.LocationCoreClient;
import com.solmeto.thormobile.coreservice.loging.ILoggingClient;
import com.solmeto.thormobile.coreservice.loging.LoggingCoreClient;
import com.solmeto.thormobile.coreservice.servermessages.IServerMessagesClient;
import com.solmeto.thormobile.coreservice.servermessages.ServerMessagesClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.coreservice.vectorn.IVectorNClient;
import com.solmeto.thormobile.coreservice.vectorn.VectorNCoreClient;
import com.solmeto.thormobile.database.dao.DlgInfoEntryDao;
import com.solmeto.thormobile.database.dao.InfectionInfoEntryDao;
import com.solmeto.thormobile.database.dao.LocalStorageEntryDao;
import com.solmeto.thormobile.database.dao.VectorNInfoEntryDao;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;
import com.solmeto.thormobile.domain.handlers.IDeviceManagementHandler;
import com.solmeto.thormobile.domain.handlers.IDlgHandler;
import com.solmeto.thormobile.domain.handlers.ILicenseHandler;
import com.solmeto.thormobile.domain.handlers.ILoggingHandler;
import com.solmeto.thormobile.domain.handlers.IModulesHandler;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.ISystemInfoHandler;
import com.solmeto.thormobile.domain.handlers.IVectorNHandler;
import com.solmeto.thormobile.domain.handlers.db.IAntivirusDbHandler;
import com.solmeto.thormobile.domain.handlers.db.IDlgDbHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.handlers.db.IVectorNDbHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.handlers.AntivirusHandler;
import com.solmeto.thormobile.handlers.DeviceManagementHandler;
import com.solmeto.thormobile.handlers.DlgHandler;
import com.solmeto.thormobile.handlers.LicenseHandler;
import com.solmeto.thormobile.handlers.LoggingHandler;
import com.solmeto.thormobile.handlers.ModulesHandler;
import com.solmeto.thormobile.handlers.PolicyHandler;
import com.solmeto.thormobile.handlers.SystemInfoHandler;
import com.solmeto.thormobile.handlers.VectorNHandler;
import com.solmeto.thormobile.handlers.db.AntivirusDbHandler;
import com.solmeto.thormobile.handlers.db.DlgDbHandler;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;
import com.solmeto.thormobile.handlers.db.VectorNDbHandler;

/**
 * Class that provides the shared handlers and clients
 */

public class Provider {
    /**
     * Written only inside the lock on the first injectAppContext call, just before onCreate reads
     * it.
     */
    private static volatile Context appContext;
    /**
     * volatile so that reads outside the lock in injectAppContext and getInstance see the
     * reference written inside it.
     */
    private static volatile Provider INSTANCE;

    /**
     * Double-checked locking means only the first call builds anything. Later calls return without
     * effect, and their context is ignored.
     */
    public static void injectAppContext(Context context){
        if(INSTANCE == null) {
            synchronized (Provider.class) {
                if (INSTANCE == null) {
                    // appContext has to be assigned before onCreate runs, because onCreate reads
                    // this static field and not a parameter.
                    Provider.appContext = context;
                    INSTANCE = new Provider();
                    INSTANCE.onCreate();
                    Log.i("SyncService", "Provider create instance!!!!");
                }
            }
        }
    }

    /**
     * Returns null until injectAppContext has run.
     */
    public static Provider getInstance(){
        return INSTANCE;
    }

    /**
     * The order matters. The local storage handler comes first because every client and several
     * handlers take it. The policy and license handlers have to exist before the dlg, antivirus,
     * device management and modules handlers that receive them.
     */
    private void onCreate() {
        mLocalStorageEntryDao = LocalStorageDatabase.getDatabase(appContext).localStorageDao();
        mLocalStorageHandler = new LocalStorageHandler(mLocalStorageEntryDao);

        MainDatabase mainDatabase = MainDatabase.getDatabase(appContext);

        mDlgInfoEntryDao = mainDatabase.dlgInfoEntryDao();
        mDlgDbHandler = new DlgDbHandler(mDlgInfoEntryDao);

        mVectorNInfoEntryDao = mainDatabase.vectorNInfoEntryDao();
        mVectorNDbHandler = new VectorNDbHandler(appContext, mVectorNInfoEntryDao);

        mInfectionInfoEntryDao = mainDatabase.infectionInfoEntryDao();
        mAntivirusDbHandler = new AntivirusDbHandler(appContext, mInfectionInfoEntryDao);

        // A single queue instance is passed to all nine clients below.
        CoreServiceRequestQueue coreServiceRequestQueue = CoreServiceRequestQueue.getInstance(appContext);

        mLicenseClient = new LicenseCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mGroupPolicyClient = new GroupPolicyCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mDlgClient = new DlgCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mVectorNClient = new VectorNCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mLoggingClient = new LoggingCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mAntivirusClient = new AntivirusCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mServerMessagesClient = new ServerMessagesClient(coreServiceRequestQueue, mLocalStorageHandler);
        mClientInfoNotificationsClient = new ClientInfoNotificationsCoreClient(coreServiceRequestQueue, mLocalStorageHandler);
        mLocationClient = new LocationCoreClient(coreServiceRequestQueue, mLocalStorageHandler);

        // Built before licenseHandler, which takes it as an argument.
        mSystemInfoHandler = new SystemInfoHandler(appContext);

        licenseHandler = new LicenseHandler(appContext, mLocalStorageHandler, mLicenseClient, mSystemInfoHandler, mClientInfoNotificationsClient);
        policyHandler = new PolicyHandler(appContext, mLocalStorageHandler, mGroupPolicyClient);
        dlgHandler = new DlgHandler(appContext, mLocalStorageHandler, policyHandler, licenseHandler, mDlgDbHandler, mDlgClient);
        vectorNHandler = new VectorNHandler(appContext, mVectorNDbHandler, mVectorNClient);
        antivirusHandler = new AntivirusHandler(appContext, mAntivirusDbHandler, mAntivirusClient, policyHandler);
        deviceManagementHandler = new DeviceManagementHandler(appContext, mLocationClient, policyHandler, licenseHandler);

        // Built after every handler it receives, so it has to stay below them.
        modulesHandler = new ModulesHandler(
                appContext, mLocalStorageHandler,
                licenseHandler, policyHandler, dlgHandler, antivirusHandler, deviceManagementHandler);

        // Depends only on the context and the logging client, so its place in the order is free.
        loggingHandler = new LoggingHandler(appContext, mLoggingClient);
    }

    /**
     * Clients and database handlers are private and are set only in onCreate. Outside code reaches
     * them only through the handlers.
     */
    private IAntivirusClient mAntivirusClient;
    private IVectorNClient mVectorNClient;
    private IDlgClient mDlgClient;
    private IGroupPolicyClient mGroupPolicyClient;
    private ILicenseClient mLicenseClient;
    private ILoggingClient mLoggingClient;
    private IServerMessagesClient mServerMessagesClient;
    private IClientInfoNotificationsClient mClientInfoNotificationsClient;
    private ILocationClient mLocationClient;

    private ILocalStorageHandler mLocalStorageHandler;
    private ISystemInfoHandler mSystemInfoHandler;

    private IDlgDbHandler mDlgDbHandler;
    private IVectorNDbHandler mVectorNDbHandler;
    private IAntivirusDbHandler mAntivirusDbHandler;

    private DlgInfoEntryDao mDlgInfoEntryDao;
    private VectorNInfoEntryDao mVectorNInfoEntryDao;
    private LocalStorageEntryDao mLocalStorageEntryDao;
    private InfectionInfoEntryDao mInfectionInfoEntryDao;

    /**
     * Public and non-final: any caller can read or replace these fields. They are null until
     * onCreate has finished.
     */
    public ILicenseHandler licenseHandler;
    public IPolicyHandler policyHandler;
    public IDlgHandler dlgHandler;
    public IVectorNHandler vectorNHandler;
    public IAntivirusHandler antivirusHandler;
    public IDeviceManagementHandler deviceManagementHandler;
    public IModulesHandler modulesHandler;

    public ILoggingHandler loggingHandler;

    /**
     * Delegates to licenseHandler, so it needs onCreate to have run.
     */
    public LicenseInfo getLicense() {
        return licenseHandler.getLicense();
    }

    public GroupPolicy getPolicy() {
        return policyHandler.getPolicy();
    }

    /**
     * Deletes the locally stored objects under the keys "LicenseInfo" and "GroupPolicy". This
     * method touches only the local storage handler and none of the handler fields.
     */
    public void resetLoginToken() {
        mLocalStorageHandler.deleteObject("LicenseInfo");
        mLocalStorageHandler.deleteObject("GroupPolicy");
    }
}
