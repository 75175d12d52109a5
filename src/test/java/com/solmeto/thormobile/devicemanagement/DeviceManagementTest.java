package com.solmeto.thormobile.devicemanagement;

import static com.solmeto.thormobile.AppTestSupport.localStorage;
import static com.solmeto.thormobile.AppTestSupport.startApp;
import static com.solmeto.thormobile.AppTestSupport.startCoreService;
import static com.solmeto.thormobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.entity.LocalStorageEntry;
import com.solmeto.thormobile.domain.devicemanagement.DeviceLocation;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfoNotification;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.handlers.ModulesHandler;
import com.solmeto.thormobile.handlers.SystemInfoHandler;
import com.solmeto.thormobile.helpers.AdminReceiver;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.services.HeimdalFirebaseMessagingService;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote device management: push commands through the messaging service, the policy's permission
 * check and the push token, against the core service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CoreServiceStandIn mStandIn;
    private File mDataDir;
    private HeimdalFirebaseMessagingService mService;
    private NotificationManager mNotificationManager;
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() throws Exception {
        mDataDir = mFolder.newFolder("core");
        mStandIn = startCoreService(mDataDir);
        startApp();

        LicenseInfo license = new LicenseInfo();
        license.type = 300;
        license.email = "user@example.com";
        license.key = "KEY-1";
        GroupPolicy policy = new GroupPolicy();
        policy.groupPolicyDLG.shouldEnableDLG = false;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = false;
        // The lock test expects this fallback password to be the one set on the device policy
        // manager.
        policy.groupPolicyDeviceManagement.fallbackLockPassword = "4321";
        ILocalStorageHandler storage = localStorage();
        storage.saveObject("LicenseInfo", license, LicenseInfo.class);
        storage.saveObject("GroupPolicy", policy, GroupPolicy.class);

        // create() runs the service's onCreate and returns a live instance, whose
        // onMessageReceived the tests then call directly on the test thread.
        mService = Robolectric.buildService(HeimdalFirebaseMessagingService.class).create().get();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // This admin component only becomes active when the lock test calls setActiveAdmin; until
        // then lock and wipe lack admin rights.
        mAdmin = new ComponentName(mApp, AdminReceiver.class);
    }

    @After
    public void tearDown() throws Exception {
        mStandIn.stop();
    }

    @Test
    public void locateReportsMissingPermissionOrSendsTheLocation() throws Exception {
        // Without location permission, "100" gives one active report of type 2000 and notification
        // 1001 carrying the no-permission text and one action.
        push("100");
        waitFor(() -> reports().size() == 1);
        assertReport(reports().get(0), 2000, true);
        Notification denied = shadowOf(mNotificationManager).getNotification(1001);
        assertEquals(mApp.getString(R.string.notification_message_locationRequest_noPermission),
                denied.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(mApp.getString(R.string.notification_action_location_noPermission), denied.actions[0].title);
        Intent settings = shadowOf(denied.actions[0].actionIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The action's URI carries the package name as its scheme-specific part, so the settings
        // screen opens on this app.
        assertEquals(mApp.getPackageName(), settings.getData().getSchemeSpecificPart());

        // Once the permission is granted, the second "100" reuses id 1001 and replaces that
        // notification with the plain request text and no actions.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        push("100");
        Notification located = shadowOf(mNotificationManager).getNotification(1001);
        assertEquals(mApp.getString(R.string.notification_message_locationRequest),
                located.extras.getString(Notification.EXTRA_TEXT));
        assertNull(located.actions);
        // Runs the main-thread work posted by the second push before the fix is simulated. The
        // shadow only hands a simulated location to listeners that are already registered.
        idleMain();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(19.04);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> records("received-locations.jsonl").size() == 1);
        DeviceLocation sent = GsonSerializer.deserialize(records("received-locations.jsonl").get(0), DeviceLocation.class);
        assertEquals(47.5, sent.latitude, 1e-9);
        assertEquals(19.04, sent.longitude, 1e-9);
        // The second push sends no further report, because type 2000 is already flagged as
        // reported.
        assertEquals(1, reports().size());
    }

    @Test
    public void lockAndWipeNeedAdminRightsAndOtherCategoriesDoNothing() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        // A baseline, so the last assertion counts only the wipe this test causes.
        long wipes = shadowOf(mDpm).getWipeCalledTimes();
        // An unknown number, a non-numeric category and a message with no category at all are each
        // expected to leave no trace. "101" without admin rights is expected to produce one active
        // 2100 report.
        push("999");
        push("lock");
        mService.onMessageReceived(new RemoteMessage(new Bundle()));
        push("101");
        // The 2100 state is recorded before "102" is pushed, so the count below shows that "102"
        // without rights adds no second report.
        waitFor(() -> stored("2100"));
        push("102");
        assertEquals(1, reports().size());
        assertReport(reports().get(0), 2100, true);
        // Unlike the location path, a missing admin right posts no notification.
        assertTrue(shadowOf(mNotificationManager).getAllNotifications().isEmpty());
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(wipes, shadowOf(mDpm).getWipeCalledTimes());

        // With the admin active, "101" sets the fallback password 4321 and locks the keyguard, and
        // "102" wipes exactly once.
        shadowOf(mDpm).setActiveAdmin(mAdmin);
        push("101");
        assertEquals("4321", shadowOf(mDpm).getLastSetPassword());
        assertTrue(keyguard.isKeyguardLocked());
        push("102");
        assertEquals(wipes + 1, shadowOf(mDpm).getWipeCalledTimes());
    }

    /** A policy without the section has device management off, which clears a past report. */
    @Test
    public void storedPolicyWithoutDeviceManagementSectionClearsAPastReport() {
        // Marks type 2000 as already reported, so there is an active state for the policy to
        // clear.
        mApp.getSharedPreferences("clientInfoNotifications", Context.MODE_PRIVATE).edit().putBoolean("2000", true).commit();
        // Raw JSON written through the DAO keeps groupPolicyDeviceManagement null. A policy built
        // with new, as in setUp, has that section already in place.
        LocalStorageDatabase.getDatabase(mApp).localStorageDao().update(
                new LocalStorageEntry("GroupPolicy", "{\"id\":1,\"groupPolicyDeviceManagement\":null}"));
        Provider.getInstance().getPolicy();
        // The cleared flag and a single inactive 2000 report show the past state was withdrawn
        // exactly once.
        waitFor(() -> !stored("2000"));
        assertEquals(1, reports().size());
        assertReport(reports().get(0), 2000, false);
    }

    @Test
    public void policyChecksLocateAndLockAndReportsEachStateOnce() throws Exception {
        GroupPolicy policy = new GroupPolicy();
        policy.groupPolicyDLG.shouldEnableDLG = false;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = false;
        // This test grants neither location permission nor admin rights at first, so both enabled
        // features start out missing their right.
        policy.groupPolicyDeviceManagement.shouldEnableDeviceManagement = true;
        policy.groupPolicyDeviceManagement.shouldEnableLocateDevice = true;
        policy.groupPolicyDeviceManagement.shouldEnableLockDevice = true;
        localStorage().saveObject("GroupPolicy", policy, GroupPolicy.class);
        // Loading the stored policy announces it, and ModulesHandler checks both rights.
        Provider.getInstance().getPolicy();
        // Two active reports and two notifications, one for 2000 and one for 2100. The order of
        // the reports is not fixed, which the check further down allows for.
        waitFor(() -> reports().size() == 2 && stored("2000") && stored("2100"));
        assertEquals(2, shadowOf(mNotificationManager).size());

        ModulesHandler modules = (ModulesHandler) Provider.getInstance().modulesHandler;
        // The first up-to-date call changes nothing. After the grant, the second call turns 2000
        // inactive, which adds a third report and clears its flag, while 2100 stays active because
        // there is still no admin.
        modules.onPolicyUpToDate();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        modules.onPolicyUpToDate();
        waitFor(() -> reports().size() == 3 && !stored("2000"));
        idleMain();
        List<String> reports = reports();
        assertEquals(3, reports.size());
        List<String> pairs = new ArrayList<>();
        for (String report : reports) {
            ClientInfoNotification n = GsonSerializer.deserialize(report, ClientInfoNotification.class);
            pairs.add(n.notificationType + "=" + n.isActive);
        }
        // The first two reports may arrive in either order, so both are only required to be
        // present; the withdrawal must come last.
        assertTrue(pairs.subList(0, 2).contains("2000=true") && pairs.subList(0, 2).contains("2100=true"));
        assertEquals("2000=false", pairs.get(2));
    }

    @Test
    public void newTokenGoesIntoClientInfo() {
        mService.onNewToken("push-token-1");
        // A new SystemInfoHandler still sees the token, so onNewToken stored it outside the
        // service instance.
        assertEquals("push-token-1", new SystemInfoHandler(mApp).refreshClientInfo().firebaseToken);
    }

    private void push(String category) {
        Bundle data = new Bundle();
        // The category travels as the "MessageCategory" data entry of the message.
        data.putString("MessageCategory", category);
        mService.onMessageReceived(new RemoteMessage(data));
    }

    private boolean stored(String notificationType) {
        // The default of false treats a type that was never written as not reported.
        return mApp.getSharedPreferences("clientInfoNotifications", Context.MODE_PRIVATE)
                .getBoolean(notificationType, false);
    }

    private List<String> reports() {
        return records("received-notifications.jsonl");
    }

    private List<String> records(String name) {
        return AppTestSupport.records(mDataDir, name);
    }

    private static void assertReport(String json, int type, boolean active) {
        ClientInfoNotification n = GsonSerializer.deserialize(json, ClientInfoNotification.class);
        assertEquals(type, n.notificationType);
        assertEquals(active, n.isActive);
    }

    /**
     * Thirty rounds of idling with 10 ms pauses, about 300 ms in all, also run tasks that
     * background threads post between rounds; a single idle would miss them.
     */
    private static void idleMain() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
