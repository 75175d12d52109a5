package com.solmeto.thormobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.licensing.ProductInfo;
import com.solmeto.thormobile.services.DlgFilterService;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;
import com.solmeto.thormobile.ui.controls.HeimdalInnerExpandableListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The main screens as a user meets them, begun behind the licence check (a stored licence), against
 * the core service stand-in. The screen is tall enough for the whole drawer to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreensTest {
    /**
     * Shared by every test in the class; it is created in startCoreService and stopped in
     * stopCoreService.
     */
    private static CoreServiceStandIn sCoreService;
    private static File sCoreServiceData;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ILocalStorageHandler mStorage;
    /**
     * Replaced on every launch(); the view and navigation helpers all go through it, so they work
     * only after launch() has run.
     */
    private MainActivity mActivity;

    @BeforeClass
    public static void startCoreService() throws Exception {
        sCoreServiceData = Files.createTempDirectory("core-service").toFile();
        sCoreService = AppTestSupport.startCoreService(sCoreServiceData);
    }

    @AfterClass
    public static void stopCoreService() {
        sCoreService.stop();
        // Clearing the property keeps it from carrying into later test classes that run in the
        // same JVM.
        System.clearProperty("coreservice.url");
    }

    @Before
    public void storeLicenseAndPolicy() throws Exception {
        // The app is started again for each test, so storage is fetched afterwards from the fresh
        // start.
        AppTestSupport.startApp();
        mStorage = AppTestSupport.localStorage();
        // Stores a type-500 licence valid for 10 days and 1 hour, stored under key "KEY-500",
        // which the key screen and upgrade tests expect.
        storeLicense(500);
        GroupPolicy policy = new GroupPolicy();
        // DLG is on, and VectorN and antivirus are off; the launch test checks that the drawer and
        // quick switches show exactly this.
        policy.groupPolicyDLG.shouldEnableDLG = true;
        policy.groupPolicyVectorN.shouldEnableVectorN = false;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = false;
        mStorage.saveObject("GroupPolicy", policy, GroupPolicy.class);
    }

    @Test
    public void opensOnForesightHomeWithDrawerItemsFromPolicy() {
        launch();

        // The launch lands on the foresight home, and the toolbar takes its blue colour.
        assertEquals(R.id.mainForesightFragment, destination());
        assertEquals(mContext.getColor(R.color.colorBlue26), toolbarColor());
        assertTrue(isChecked(R.id.switchDlgQuickSettings));
        assertFalse(isChecked(R.id.switchVectorNQuickSettings));
        // Only rows of enabled modules get click listeners: DLG has one, VectorN does not, and
        // infections and exclusions have none while antivirus is off.
        assertTrue(drawerRow(R.string.nav_dlg_title).hasOnClickListeners());
        assertFalse(drawerRow(R.string.nav_vectorN_title).hasOnClickListeners());
        assertFalse(drawerRow(R.string.nav_infections_title).hasOnClickListeners());
        assertFalse(drawerRow(R.string.nav_exclusions_title).hasOnClickListeners());
        assertTrue(drawerRow(R.string.nav_home_vigilance_title).hasOnClickListeners());
    }

    @Test
    public void drawerItemsReachTheirScreensAndBackReturnsAsOnBackPressedSays() {
        // VectorN and antivirus are enabled before launch so that every drawer row the test uses
        // can be clicked.
        GroupPolicy policy = mStorage.getObject("GroupPolicy", GroupPolicy.class);
        policy.groupPolicyVectorN.shouldEnableVectorN = true;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = true;
        mStorage.saveObject("GroupPolicy", policy, GroupPolicy.class);
        launch();

        // Foresight screens go back to the foresight home.
        assertReachedAndBack(R.string.nav_dlg_title, R.id.dlgFragment, R.id.mainForesightFragment);
        assertReachedAndBack(R.string.nav_vectorN_title, R.id.vectorNFragment, R.id.mainForesightFragment);
        assertReachedAndBack(R.string.nav_settings_title, R.id.settingsFragment, R.id.mainForesightFragment);

        // Vigilance screens sit on the vigilance home, which sits on the foresight home.
        assertReachedAndBack(R.string.nav_infections_title, R.id.infectionsFragment, R.id.mainVigilanceFragment);
        assertEquals(mContext.getColor(R.color.colorGreen58), toolbarColor());
        assertReachedAndBack(R.string.nav_exclusions_title, R.id.exclusionsFragment, R.id.mainVigilanceFragment);
        // From the vigilance module, the general screens go back to the vigilance home.
        assertReachedAndBack(R.string.nav_key_title, R.id.keyFragment, R.id.mainVigilanceFragment);
        assertReachedAndBack(R.string.nav_about_title, R.id.aboutFragment, R.id.mainVigilanceFragment);
        // One further back from the vigilance home goes to the foresight home, which brings the
        // blue toolbar back.
        back();
        assertEquals(R.id.mainForesightFragment, destination());
        assertEquals(mContext.getColor(R.color.colorBlue26), toolbarColor());

        // The two home rows switch module directly, with no back step in between.
        clickDrawer(R.string.nav_home_vigilance_title);
        assertEquals(R.id.mainVigilanceFragment, destination());
        clickDrawer(R.string.nav_home_foresight_title);
        assertEquals(R.id.mainForesightFragment, destination());

        // With the drawer open, back only closes it: the screen stays.
        clickDrawer(R.string.nav_dlg_title);
        ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // openDrawer with animation off leaves the drawer open at once, so this back press only
        // closes it and the DLG screen stays current.
        back();
        assertEquals(R.id.dlgFragment, destination());
    }

    /** On a phone in landscape the drawer's rows don't all fit, so scrolling recycles them. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void drawerHighlightsOnlyTheCheckedRowWhenScrolled() {
        // The landscape qualifiers on this test override the tall class-level screen.
        launch();
        ListView drawer = mActivity.findViewById(R.id.left_drawer);
        int highlight = mContext.getColor(R.color.colorBlueF5);
        // At launch the checked row is the foresight home, and its background is the highlight
        // colour.
        assertEquals(highlight, ((ColorDrawable) drawerRow(R.string.nav_home_foresight_title).getBackground()).getColor());

        // Scrolls a third of the list height at a time until the last row is visible, settling
        // between steps so the list lays out its recycled rows.
        while (drawer.getLastVisiblePosition() < drawer.getCount() - 1) {
            drawer.scrollListBy(drawer.getHeight() / 3);
            settle(Duration.ofMillis(100));
        }
        // Once the foresight home row is scrolled off, no row on screen may still carry the
        // highlight colour from a recycled view.
        assertNull(drawerRow(R.string.nav_home_foresight_title));
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            assertFalse(row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == highlight);
        }
    }

    @Test
    public void policySwitchesOnHomeAndSettingsAreSavedAndShown() {
        launch();

        // Toggling VectorN from the home quick settings must reach both the saved policy and the
        // drawer before the test goes on.
        mActivity.findViewById(R.id.switchVectorNQuickSettings).performClick();
        waitFor(() -> storedPolicy().groupPolicyVectorN.shouldEnableVectorN
                && drawerRow(R.string.nav_vectorN_title).hasOnClickListeners());
        // The extra second lets the card finish switching to its enabled layout before its
        // visibilities are checked.
        settle(Duration.ofSeconds(1));
        View vectorNCard = mActivity.findViewById(R.id.cardViewMainVectorN);
        assertEquals(View.VISIBLE, vectorNCard.findViewById(R.id.cardLayout).getVisibility());
        assertEquals(View.INVISIBLE, vectorNCard.findViewById(R.id.cardLayoutDisabled).getVisibility());

        clickDrawer(R.string.nav_settings_title);
        // The settings switches show the stored policy, including the VectorN change just made on
        // the home.
        assertTrue(isChecked(R.id.switchDlg));
        assertTrue(isChecked(R.id.switchVectorN));
        assertFalse(isChecked(R.id.switchAntivirus));
        mActivity.findViewById(R.id.switchAntivirus).performClick();
        // The Wi-Fi switch is saved as groupPolicyGeneral.shouldEnableWifiOnly, and antivirus also
        // makes the infections row clickable.
        mActivity.findViewById(R.id.switchWifi).performClick();
        waitFor(() -> storedPolicy().groupPolicyAntivirus.shouldEnableAntivirus
                && storedPolicy().groupPolicyGeneral.shouldEnableWifiOnly
                && drawerRow(R.string.nav_infections_title).hasOnClickListeners());
        assertTrue(isChecked(R.id.switchAntivirus));
        assertTrue(isChecked(R.id.switchWifi));
    }

    @Test
    public void dlgSwitchedOffAndOnAgainWhileItsCardCollapsesKeepsTheCard() {
        launch();
        View card = mActivity.findViewById(R.id.cardViewMainDlg);
        // The card is expanded first so that the later off/on toggles happen while it collapses.
        card.findViewById(R.id.buttonExpand).performClick();
        settle(Duration.ofSeconds(1));

        mActivity.findViewById(R.id.switchDlgQuickSettings).performClick();
        // Each toggle waits for its save before the next click, so the two clicks reach storage in
        // order.
        waitFor(() -> !storedPolicy().groupPolicyDLG.shouldEnableDLG);
        mActivity.findViewById(R.id.switchDlgQuickSettings).performClick();
        waitFor(() -> storedPolicy().groupPolicyDLG.shouldEnableDLG);
        // Two seconds lets every card transition end; the card must finish enabled, not stuck in
        // its disabled layout.
        settle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardLayout).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.cardLayoutDisabled).getVisibility());
    }

    @Test
    public void refreshRunsForceUpdatesAndEndsItsAnimation() {
        launch();
        File licensingLog = new File(sCoreServiceData, "received-licensing.jsonl");
        // The log length before the refresh is the baseline against which a new licensing request
        // is seen.
        long licensingRequests = licensingLog.length();

        mActivity.findViewById(R.id.imageButtonScan).performClick();
        settle(Duration.ofMillis(100));
        // 100 ms after the scan button is pressed, the dots animation is shown and the scan label
        // is hidden.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.imageViewDots).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.textViewScan).getVisibility());

        // forceUpdates asks the stand-in for the licence, which it refuses, and revalidates the
        // policy; with no licence answer the animation ends at the 15-second fallback.
        waitFor(() -> licensingLog.length() > licensingRequests
                && Provider.getInstance().modulesHandler.getLastScanForesight() != null);
        // Sixteen seconds passes the 15-second fallback, after which the dots hide and the label
        // returns.
        settle(Duration.ofSeconds(16));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.imageViewDots).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewScan).getVisibility());
        // After the refresh, the last-check text shows the "just scanned" string.
        assertEquals(mContext.getString(R.string.textView_lastScan_justScanned), text(R.id.textViewLastScan));
    }

    @Test
    public void refreshBeforeAnyLicenseRunsAndEndsItsAnimation() {
        // With no licence stored, refresh must still start and end its animation on the same
        // 16-second span.
        mStorage.deleteObject("LicenseInfo");
        launch();

        mActivity.findViewById(R.id.imageButtonScan).performClick();
        settle(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.textViewScan).getVisibility());
        settle(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewScan).getVisibility());
    }

    @Test
    public void homeShowsTheDaysSinceTheLastCheck() throws Exception {
        // The extra hour puts the date a little beyond three whole days, so the home reads "3 days
        // ago".
        Date lastScan = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(1));
        mStorage.saveObject("LastScanForesight", lastScan, Date.class);
        // The app reads the last check when it starts.
        AppTestSupport.startApp();
        waitFor(() -> Provider.getInstance().modulesHandler.getLastScanForesight() != null);
        launch();

        assertEquals("Last check: 3 days ago", text(R.id.textViewLastScan));
    }

    @Test
    public void upgradeButtonAndSupportItemStartTheirIntents() {
        launch();

        // The upgrade intent carries the licence key as the "key" query parameter, KEY-500 from
        // storeLicense(500).
        mActivity.findViewById(R.id.buttonUpgrade).performClick();
        Intent upgrade = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals("KEY-500", upgrade.getData().getQueryParameter("key"));

        // The support row starts a mailto intent and does not change the current screen.
        clickDrawer(R.string.nav_support_title);
        Intent support = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("mailto", support.getData().getScheme());
        assertEquals(R.id.mainForesightFragment, destination());
    }

    @Test
    public void corporateLicenseRemovesKeyItemAndHidesUpgrade() {
        // Overwrites the type-500 licence with type 400 before launch; the key row is then absent
        // and the upgrade button is GONE.
        storeLicense(400);
        launch();

        assertNull(drawerRow(R.string.nav_key_title));
        assertNotNull(drawerRow(R.string.nav_about_title));
        assertEquals(View.GONE, mActivity.findViewById(R.id.buttonUpgrade).getVisibility());
    }

    @Test
    public void keyScreenShowsLicenseAndTheRefusalOfANewKey() {
        launch();
        clickDrawer(R.string.nav_key_title);

        // Type 500 is shown as trial, and 10 days and 1 hour is shown as 10 days left.
        assertEquals(mContext.getString(R.string.textView_licenseType_trial), text(R.id.textViewLicenseType));
        assertEquals("10 days left", text(R.id.textViewDaysLeft));

        ((TextView) mActivity.findViewById(R.id.editTextKey)).setText("NEW-KEY");
        mActivity.findViewById(R.id.buttonActivateKey).performClick();
        waitFor(() -> mContext.getString(R.string.errorMessage_invalidKey).equals(text(R.id.textViewKeyInfo)));
        assertTrue(mActivity.findViewById(R.id.buttonActivateKey).isEnabled());
        assertEquals("KEY-500", Provider.getInstance().getLicense().key);
        assertEquals(R.id.keyFragment, destination());
    }

    @Test
    public void keyScreenShowsNoDaysLeftForAnExpiredLicense() {
        // A type-300 licence that expired three days ago shows as home and counts 0 days left, not
        // a negative number.
        storeLicense(300, -TimeUnit.DAYS.toMillis(3));
        launch();
        clickDrawer(R.string.nav_key_title);

        assertEquals(mContext.getString(R.string.textView_licenseType_home), text(R.id.textViewLicenseType));
        assertEquals("0 days left", text(R.id.textViewDaysLeft));
    }

    @Test
    public void aboutScreenShowsVersionAndItsThreeLists() {
        launch();
        clickDrawer(R.string.nav_about_title);

        assertEquals("Version 1.0.0", text(R.id.textViewVersion));
        ExpandableListView about = mActivity.findViewById(R.id.expandableListViewAbout);
        String[] titles = {mContext.getString(R.string.eula), mContext.getString(R.string.privacyPolicy),
                mContext.getString(R.string.third_party_licenses)};
        String[] firstSections = {mContext.getString(R.string.eula_grantOfLicense_title),
                mContext.getString(R.string.privacyPolicy_about_title), mContext.getString(R.string.apache_commons_io_title)};
        // The expected section counts of the EULA, privacy policy and third-party licences groups,
        // in the order of titles.
        int[] sectionCounts = {12, 10, 14};
        for (int group = 0; group < titles.length; group++) {
            // Row 0 is the version header.
            View row = about.getChildAt(group + 1);
            assertEquals(titles[group], ((TextView) row.findViewById(R.id.textViewCategory)).getText().toString());
            // Clicking the row at flat position group + 1 expands that group; 500 ms lets its
            // inner sections list lay out.
            about.performItemClick(row, group + 1, about.getItemIdAtPosition(group + 1));
            settle(Duration.ofMillis(500));

            HeimdalInnerExpandableListView sections = about.findViewById(R.id.expandableListViewAboutSections);
            assertEquals(sectionCounts[group], sections.getExpandableListAdapter().getGroupCount());
            assertEquals(firstSections[group], ((TextView) sections.getChildAt(0)
                    .findViewById(R.id.textViewSectionTitle)).getText().toString());
            // Collapsing before the next group leaves only one inner sections list, so the next
            // findViewById finds the right one.
            about.collapseGroup(group);
            settle(Duration.ofMillis(500));
        }
    }

    @Test
    public void homeUnblockButtonsWhitelistMostAndLastBlockedDomains() {
        long now = System.currentTimeMillis();
        // most.example is inserted twice and last.example once; timestamps rise by 1 ms each, so
        // last.example is the newest.
        for (String domain : new String[]{"most.example", "most.example", "last.example"}) {
            DlgInfoEntry entry = new DlgInfoEntry();
            entry.domain = domain;
            entry.threatType = "Phishing";
            entry.timestamp = now++;
            MainDatabase.getDatabase(mContext).dlgInfoEntryDao().insert(entry);
        }
        launch();
        View mbd = mActivity.findViewById(R.id.buttonUnblockMBD);
        View ldb = mActivity.findViewById(R.id.buttonUnblockLDB);
        // Waits until the home has loaded both blocked domains and enabled both unblock buttons.
        waitFor(() -> "last.example".equals(text(R.id.textViewDomainNameLDB)) && mbd.isEnabled() && ldb.isEnabled());
        assertEquals("most.example", text(R.id.textViewDomainNameMBD));
        // most.example is the most blocked domain, with a count of 2 from its two entries.
        assertEquals("2", text(R.id.textViewBlocksCountMBD));

        mbd.performClick();
        // Whitelisting the most blocked domain saves it alone and disables only its own button.
        waitFor(() -> "most.example".equals(storedPolicy().groupPolicyDLG.whitelistDomains) && !mbd.isEnabled());
        assertEquals("most.example was added to the whitelist", ShadowToast.getTextOfLatestToast());
        assertTrue(ldb.isEnabled());

        ldb.performClick();
        // The second domain is appended after a comma, in click order.
        waitFor(() -> "most.example,last.example".equals(storedPolicy().groupPolicyDLG.whitelistDomains) && !ldb.isEnabled());
        assertEquals("last.example was added to the whitelist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enableVpnAsksConsentStatusFollowsVpnAndSwipeGoesToVigilance() throws Exception {
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means consent is still needed, so enabling the VPN must first
        // open this dialog.
        ShadowVpnService.setPrepareResult(consent);
        launch();
        String atRisk = mContext.getString(R.string.textView_foresight_statusAtRisk);
        assertEquals(atRisk, text(R.id.textViewStatus));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.buttonViewDlg).getVisibility());

        // Consent is asked first and granting it starts the DLG module; with consent in place
        // it starts at once. (The enabled policy already started it once at launch.)
        long starts = dlgStarts();
        mActivity.findViewById(R.id.buttonEnableVpn).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(consent.getComponent(), asked.intent.getComponent());
        // The click only opens the consent activity; the count goes up only when RESULT_OK is
        // delivered.
        assertEquals(starts, dlgStarts());
        shadowOf(mActivity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        settle(Duration.ofMillis(100));
        assertEquals(starts + 1, dlgStarts());
        // A null prepare result means consent is already given, so the click starts the module
        // with no activity for result.
        ShadowVpnService.setPrepareResult(null);
        mActivity.findViewById(R.id.buttonEnableVpn).performClick();
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        assertEquals(starts + 2, dlgStarts());

        // Robolectric gives no tunnel: the service is marked connected as establish() would leave
        // it, and tells the handler as its packet loop does; revoking it turns the status back.
        DlgFilterService vpn = Robolectric.buildService(DlgFilterService.class).get();
        // INSTANCE is static, so it is set with a null target; the service is built but not
        // started.
        field(DlgFilterService.class, "INSTANCE").set(null, vpn);
        field(DlgFilterService.class, "mIsVpnConnected").set(vpn, true);
        // The handler is told of the change as the service's own loop would, and the home turns
        // healthy with the DLG button shown.
        Provider.getInstance().dlgHandler.vpnStatusChanged();
        settle(Duration.ofMillis(100));
        assertEquals(mContext.getString(R.string.textView_foresight_statusHealthy), text(R.id.textViewStatus));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.buttonViewDlg).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.buttonEnableVpn).getVisibility());
        // Revoking the service turns the status back to at risk and shows the enable button again.
        vpn.onRevoke();
        settle(Duration.ofMillis(100));
        assertEquals(atRisk, text(R.id.textViewStatus));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.buttonEnableVpn).getVisibility());

        // A leftward fling on the home, started below its views.
        View home = mActivity.getSupportFragmentManager().findFragmentById(R.id.navHostFragmentMain)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        long down = SystemClock.uptimeMillis();
        float y = home.getHeight() - 2;
        // The x positions go from 20 px from the right edge, to the middle, to 20 px from the
        // left, on a row two pixels above the bottom.
        float[] xs = {home.getWidth() - 20, home.getWidth() / 2f, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // All three events share the down time and are spaced 40 ms apart, so the swipe spans
            // 80 ms.
            home.dispatchTouchEvent(MotionEvent.obtain(down, down + 40L * i, actions[i], xs[i], y, 0));
        }
        settle(Duration.ofSeconds(1));
        // The leftward swipe moves from the foresight home to the vigilance home.
        assertEquals(R.id.mainVigilanceFragment, destination());
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; one settled second runs
        // what those steps post.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(Duration.ofSeconds(1));
    }

    private void assertReachedAndBack(int drawerItem, int screen, int backTo) {
        clickDrawer(drawerItem);
        assertEquals(screen, destination());
        back();
        assertEquals(backTo, destination());
    }

    private void clickDrawer(int titleId) {
        // performClick returns true only when the row has a click listener, so clicking a disabled
        // module's row fails here.
        assertTrue(drawerRow(titleId).performClick());
        settle(Duration.ofSeconds(1));
    }

    private void back() {
        // Back is sent through onBackPressed, so the drawer and navigation handle it as they would
        // a key press.
        mActivity.onBackPressed();
        settle(Duration.ofSeconds(1));
    }

    private View drawerRow(int titleId) {
        return AppTestSupport.drawerRow(mActivity, titleId);
    }

    private static long dlgStarts() {
        // Counts "Start dlg module." entries logged under the ThorMobile tag, as a count of DLG
        // starts.
        return ShadowLog.getLogsForTag("ThorMobile").stream().filter(log -> "Start dlg module.".equals(log.msg)).count();
    }

    private int destination() {
        // Id of the current destination in the navHostFragmentMain graph.
        return Navigation.findNavController(mActivity, R.id.navHostFragmentMain).getCurrentDestination().getId();
    }

    private int toolbarColor() {
        // Fails with a cast error if the toolbar background is not a plain colour.
        return ((ColorDrawable) mActivity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private boolean isChecked(int switchId) {
        return ((Switch) mActivity.findViewById(switchId)).isChecked();
    }

    private String text(int viewId) {
        return ((TextView) mActivity.findViewById(viewId)).getText().toString();
    }

    private GroupPolicy storedPolicy() {
        return mStorage.getObject("GroupPolicy", GroupPolicy.class);
    }

    private void storeLicense(int type) {
        // The extra hour keeps the remaining time above ten whole days while the test runs.
        storeLicense(type, TimeUnit.DAYS.toMillis(10) + TimeUnit.HOURS.toMillis(1));
    }

    private void storeLicense(int type, long validForMillis) {
        ProductInfo product = new ProductInfo();
        // Every stored licence carries one product of type 300, whatever the licence type.
        product.type = 300;
        LicenseInfo license = new LicenseInfo();
        license.type = type;
        // The key follows the type, so type 500 gives "KEY-500".
        license.key = "KEY-" + type;
        license.email = "user@example.com";
        license.products = Collections.singletonList(product);
        // A negative validForMillis gives an expiration date in the past.
        license.expirationDate = new Date(System.currentTimeMillis() + validForMillis);
        mStorage.saveObject("LicenseInfo", license, LicenseInfo.class);
    }

    /**
     * Lets the paused main looper run what is due in the next span of (simulated) time.
     */
    private void settle(Duration span) {
        // idleFor moves the paused looper's clock forward by the span and runs every task due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(span);
    }

    /**
     * Background work (AsyncTask, Rx io, Volley) runs on real threads; its results arrive through
     * the main looper, which is idled until the condition holds or the deadline passes.
     */
    private void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds of real time, not simulated time.
        long deadline = System.currentTimeMillis() + 20_000;
        // Each round idles 10 ms of simulated time, then sleeps 10 ms of real time so background
        // threads can advance.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            settle(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more so that a timeout fails the test instead of letting it go on.
        assertTrue(condition.getAsBoolean());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class itself; setAccessible allows
        // private ones to be read and set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
