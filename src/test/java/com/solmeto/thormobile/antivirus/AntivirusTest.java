/*
 * Each test gets its own data folder, a CoreServiceStandIn on it, and a freshly started app. The
 * app holds a stored licence and a saved GroupPolicy with the antivirus on, and the storage
 * permission is granted. Two files sit in Download: one holds the signature, the other holds only
 * its prefix. Tests either drive MainActivity's screens through the helpers at the end, or call
 * the handler directly with initialize and then startScan, which returns when the scan is over.
 * The main looper runs only when settle or waitFor runs it, so UI updates appear after one of
 * them.
 */
package com.solmeto.thormobile.antivirus;

import static com.solmeto.thormobile.AppTestSupport.storeLicense;
import static com.solmeto.thormobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.enums.AVEngineStatus;
import com.solmeto.thormobile.domain.antivirus.enums.AVResolutionType;
import com.solmeto.thormobile.domain.antivirus.helper.InfectionManager;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.handlers.db.AntivirusDbHandler;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.services.AntivirusJobService;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;
import com.solmeto.thormobile.ui.MainActivity;
import com.solmeto.thormobile.ui.fragments.ExclusionsFragment;
import com.solmeto.thormobile.ui.fragments.InfectionsFragment;
import com.solmeto.thormobile.ui.fragments.MainVigilanceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

/**
 * The antivirus as a user meets it: the vigilance home, infections and exclusions screens of
 * MainActivity (stored licence, antivirus on in the policy) over the engine stand-in with the
 * signature list shipped in assets/mavapi, and the antivirus job against the core service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AntivirusTest {
    /** Bytes of the "Test/Marker.A" signature in assets/mavapi/signatures.vdf. */
    private static final String SIGNATURE = "MAVAPI-TEST-SIGNATURE-ALPHA";

    /**
     * A new temporary folder per test, removed afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private CoreServiceStandIn mStandIn;
    private File mDataDir;
    /**
     * Read from the Provider after startApp, so it is the instance built for this test.
     */
    private IAntivirusHandler mHandler;
    /**
     * Set by openVigilanceHome or by the test itself; null until then.
     */
    private MainActivity mActivity;
    private File mInfected;
    private File mClean;

    @Before
    public void setUp() throws Exception {
        mDataDir = mFolder.newFolder("core");
        mStandIn = CoreServiceStandIn.start(mDataDir);
        // Set before startApp, which builds the Provider with the settings in force at that point.
        System.setProperty("coreservice.url", mStandIn.url());
        mApp = AppTestSupport.startApp();
        mHandler = Provider.getInstance().antivirusHandler;
        // Licence type 500, valid for 24 hours.
        storeLicense(500, 24 * 60 * 60 * 1000L);
        GroupPolicy policy = new GroupPolicy();
        policy.groupPolicyAntivirus.shouldEnableAntivirus = true;
        // Saved under the key "GroupPolicy", where the app reads its policy.
        new LocalStorageHandler(LocalStorageDatabase.getDatabase(mApp).localStorageDao())
                .saveObject("GroupPolicy", policy, GroupPolicy.class);
        // Granted on the shadow application, so ContextCompat.checkSelfPermission, as used by
        // PermissionHelper, reports it as held.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        // The result of mkdirs is ignored; the folder may already exist.
        downloads.mkdirs();
        mInfected = write(new File(downloads, "invoice.pdf"), "%PDF-1.4 header " + SIGNATURE + " trailer");
        // Contains the signature's leading part but not all of it. Every test that scans it
        // expects it to stay clean: a threat count of 1, and the file still present after
        // deletions.
        mClean = write(new File(downloads, "notes.txt"), "MAVAPI-TEST-SIGNATURE (no match) and plain text");
    }

    @After
    public void tearDown() {
        mStandIn.stop();
        // Cleared so a later test does not inherit this test's port.
        System.clearProperty("coreservice.url");
    }

    @Test
    public void scanButtonFindsTheOneInfectedFileAndSwipeGoesToForesight() {
        openVigilanceHome();
        // Before any scan: no threats, status healthy, last scan never.
        assertEquals("0", text(R.id.textViewThreatCount));
        assertEquals(mApp.getString(R.string.textView_vigilance_statusHealthy), text(R.id.textViewStatus));
        assertEquals(mApp.getString(R.string.textView_lastScan_never), text(R.id.textViewLastScan));
        // performClick without settle, so the running state is checked before the main looper
        // runs.
        mActivity.findViewById(R.id.imageButtonScan).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.imageViewDots).getVisibility());
        waitForScanEnd();
        assertEquals("1", text(R.id.textViewThreatCount));
        assertEquals(mApp.getString(R.string.textView_vigilance_statusAtRisk), text(R.id.textViewStatus));
        assertEquals(mApp.getString(R.string.textView_lastScan_justScanned), text(R.id.textViewLastScan));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewScan).getVisibility());
        // The only record is for invoice.pdf, not notes.txt.
        assertEquals(mInfected.getAbsolutePath(), mHandler.getAllInfections().get(0).filePath);

        // A second scan finds the same file again and refreshes its record instead of adding one.
        click(R.id.imageButtonScan);
        waitForScanEnd();
        assertEquals(1, mHandler.getAllInfections().size());

        // The primary navigation fragment is the screen currently shown; its root view receives
        // the touch events.
        View root = mActivity.getSupportFragmentManager().findFragmentById(R.id.navHostFragmentMain)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        // A fling to the right across the home.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Worked numbers: down at x 10, up at x 310 after 100 ms gives a distance of 300 across
        // against 5 down, over the threshold of 100. The speed is on the order of thousands of
        // pixels per second, also over 100. The positive distance makes it a right swipe.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 12, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 310, 15, 0));
        settle();
        // A right swipe on the vigilance home leads to the foresight home.
        assertEquals(R.id.mainForesightFragment, destination());
    }

    @Test
    public void scanButtonTappedBeforeTheThreatCountArrivesScans() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not settled, so the threat-count request has not run when the button is pressed.
        mActivity.onChangeFragment(R.id.mainVigilanceFragment);
        // The home is shown; the count it asked for waits on the paused main looper.
        mActivity.getSupportFragmentManager().findFragmentById(R.id.navHostFragmentMain)
                .getChildFragmentManager().executePendingTransactions();
        click(R.id.imageButtonScan);
        waitForScanEnd();
        assertEquals("1", text(R.id.textViewThreatCount));
    }

    @Test
    public void scanOutlastingAMinuteScansEveryQueuedFile() throws Exception {
        // More files than workers, and each finding is held until the scan has run over a minute.
        int files = 2 * Runtime.getRuntime().availableProcessors();
        File many = new File(Environment.getExternalStorageDirectory(), "many");
        many.mkdirs();
        for (int i = 0; i < files; i++) {
            write(new File(many, "f" + i + ".bin"), SIGNATURE);
        }
        // initialize must come before startScan when the handler is used without the screens.
        mHandler.initialize();
        // Just over a minute from now.
        long until = System.currentTimeMillis() + 62000;
        IAntivirusListener slow = new IAntivirusListener() {
            @Override public void onInfectionFound() {
                // The first finding blocks until the deadline; any finding reported after it
                // returns at once.
                while (System.currentTimeMillis() < until) {
                    try { Thread.sleep(100); } catch (InterruptedException ignored) { }
                }
            }
            @Override public void onResolutionChanged() { }
            @Override public void onScanFinished() { }
        };
        mHandler.addListener(slow);
        mHandler.startScan();
        mHandler.removeListener(slow);
        // Plus one for invoice.pdf in Download. With 8 processors that makes 16 + 1 = 17.
        assertEquals(files + 1, mHandler.getAllInfections().size());
    }

    @Test
    public void scanButtonPressedAgainDuringAScanCancelsIt() throws Exception {
        // Far more files than workers, so some are still queued when the cancel arrives.
        int files = 200;
        File many = new File(Environment.getExternalStorageDirectory(), "many");
        many.mkdirs();
        for (int i = 0; i < files; i++) {
            write(new File(many, "f" + i + ".bin"), SIGNATURE);
        }
        // Holds each scanning worker at its first finding, so the scan is surely running when
        // the user presses stop.
        Semaphore gate = new Semaphore(0);
        IAntivirusListener holder = new IAntivirusListener() {
            @Override public void onInfectionFound() { gate.acquireUninterruptibly(); }
            @Override public void onResolutionChanged() { }
            @Override public void onScanFinished() { }
        };
        openVigilanceHome();
        mHandler.addListener(holder);
        click(R.id.imageButtonScan);
        // At least one finding has been recorded, so a worker is being held.
        waitFor(() -> !mHandler.getAllInfections().isEmpty());
        assertEquals(AVEngineStatus.Scanning, mHandler.getAVEngineStatus());
        // The second press of the same button asks for cancellation.
        click(R.id.imageButtonScan);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewCancelingWarning).getVisibility());
        waitFor(() -> mHandler.getAVEngineStatus() != AVEngineStatus.Scanning);
        // The held workers keep the engine in Canceling rather than Idle.
        assertEquals(AVEngineStatus.Canceling, mHandler.getAVEngineStatus());

        // 200 permits, one per file, are enough for every worker that could still be waiting.
        gate.release(files);
        waitForScanEnd();
        mHandler.removeListener(holder);
        assertEquals(AVEngineStatus.Idle, mHandler.getAVEngineStatus());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.textViewCancelingWarning).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewStatus).getVisibility());
        // The files queued behind the held workers were never scanned.
        assertTrue(mHandler.getAllInfections().size() < files);
    }

    @Test
    public void infectionsScreenExcludesRestoresAndDeletesTheFile() {
        // Scanned directly, so the infections screen opens with the record already stored.
        mHandler.initialize();
        mHandler.startScan();
        openVigilanceHome();
        click(R.id.buttonViewInfections);
        assertEquals("1", text(R.id.textViewInfectionsCount));
        clickInfection("invoice.pdf", R.id.buttonExclude);
        // Waits until the screen's count refreshes on the main looper.
        waitFor(() -> "0".equals(text(R.id.textViewInfectionsCount)));
        assertEquals("invoice.pdf " + mApp.getString(R.string.toast_excluded), ShadowToast.getTextOfLatestToast());
        // An excluded file is skipped by the next scan, and a finding from a scan that began
        // before the exclusion adds no record.
        mHandler.startScan();
        assertTrue(mHandler.getAllInfections().isEmpty());
        InfectionInfo again = new InfectionInfo();
        again.filePath = mInfected.getAbsolutePath();
        // reportInfection returns false for a path that is now excluded. The manager works on the
        // same Room database as the app.
        assertFalse(new InfectionManager(mApp, new AntivirusDbHandler(mApp,
                MainDatabase.getDatabase(mApp).infectionInfoEntryDao()), null).reportInfection(again));

        // Back on the vigilance home.
        back();
        click(R.id.buttonViewExclusions);
        assertEquals("1", text(R.id.textViewExclusionsCount));
        ListView exclusions = mActivity.findViewById(R.id.listViewExclusions);
        assertEquals("invoice.pdf", ((TextView) exclusions.getChildAt(0).findViewById(R.id.textViewFile)).getText().toString());
        // Removing the exclusion brings the record back, as the count of 1 below shows.
        exclusions.getChildAt(0).findViewById(R.id.buttonRemove).performClick();
        waitFor(() -> "0".equals(text(R.id.textViewExclusionsCount)));

        back();
        click(R.id.buttonViewInfections);
        assertEquals("1", text(R.id.textViewInfectionsCount));
        clickInfection("invoice.pdf", R.id.buttonDelete);
        waitFor(() -> "0".equals(text(R.id.textViewInfectionsCount)));
        assertEquals("invoice.pdf " + mApp.getString(R.string.toast_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting removes the file itself; the clean file is left alone.
        assertFalse(mInfected.exists());
        assertTrue(mClean.exists());
    }

    @Test
    public void screensAttachedBeforeTheirViewsTakeAResolutionChange() {
        mHandler.initialize();
        mHandler.startScan();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Attached, and so listening, but with no view yet.
        FragmentTransaction adding = mActivity.getSupportFragmentManager().beginTransaction();
        for (Fragment screen : new Fragment[] {
                new InfectionsFragment(), new ExclusionsFragment(), new MainVigilanceFragment()}) {
            // Added without a container and capped at CREATED, so onAttach runs but onCreateView
            // does not.
            adding.add(screen, null).setMaxLifecycle(screen, Lifecycle.State.CREATED);
        }
        // Runs synchronously, so all three are attached before the exclusion.
        adding.commitNow();
        mHandler.excludeInfection(mHandler.getAllInfections().get(0).infectionGuid);
        assertTrue(mHandler.getAllInfections().isEmpty());
    }

    @Test
    public void infectionsScreenUninstallsAnInfectedApp() throws Exception {
        // With the file gone, the app below is the only finding.
        assertTrue(mInfected.delete());
        // An installed app whose package file holds the signature.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.dropper";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.nonLocalizedLabel = "Dropper";
        // The package file contains the signature, so scanning the installed app flags it.
        app.applicationInfo.sourceDir = write(mFolder.newFile("base.apk"), "PK " + SIGNATURE).getAbsolutePath();
        shadowOf(mApp.getPackageManager()).installPackage(app);
        mHandler.initialize();
        mHandler.startScan();
        openVigilanceHome();
        click(R.id.buttonViewInfections);
        assertEquals("1", text(R.id.textViewInfectionsCount));
        clickInfection("Dropper", R.id.buttonDelete);
        // Deleting an app launches an uninstall for a result instead of deleting a file.
        Intent uninstall = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.dropper", uninstall.getDataString());
        // EXTRA_RETURN_RESULT makes the system return a result, which the screen waits for.
        assertTrue(uninstall.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        // Reports the uninstall as successful.
        shadowOf(mActivity).receiveResult(uninstall, Activity.RESULT_OK, null);
        waitFor(() -> "0".equals(text(R.id.textViewInfectionsCount)));
        assertEquals("Dropper " + mApp.getString(R.string.toast_uninstalled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void antivirusJobSendsTheRecordsAndAppliesAQueuedDelete() throws Exception {
        // Reschedules with a one-hour interval; the assertion checks that the job points at
        // AntivirusJobService.
        mHandler.reschedule(60 * 60 * 1000L);
        assertEquals(AntivirusJobService.class.getName(), mApp.getSystemService(JobScheduler.class)
                .getPendingJob(AntivirusJobService.JOB_ID).getService().getClassName());

        mHandler.initialize();
        mHandler.startScan();
        String guid = mHandler.getAllInfections().get(0).infectionGuid;
        InfectionInfo delete = new InfectionInfo();
        delete.infectionGuid = guid;
        delete.filePath = mInfected.getAbsolutePath();
        // A delete command for the stored record, written where CoreServiceStandIn serves it.
        delete.resolution = AVResolutionType.DeletePending;
        Files.write(new File(mDataDir, "antivirus-commands.json").toPath(),
                GsonSerializer.serialize(Collections.singletonList(delete)).getBytes(StandardCharsets.UTF_8));

        // Runs one job pass on the test thread's call, with no JobParameters.
        Robolectric.setupService(AntivirusJobService.class).onStartJob(null);
        // Three effects of one pass: the file is deleted, the record is removed, and one record
        // for the guid is received.
        waitFor(() -> !mInfected.exists() && mHandler.getAllInfections().isEmpty() && received(guid).size() == 1);
        // The record was sent before the command was applied, so it still shows no resolution.
        assertEquals(AVResolutionType.None, received(guid).get(0).resolution);

        // The next run reports the applied command, which the stand-in then stops serving.
        Robolectric.setupService(AntivirusJobService.class).onStartJob(null);
        waitFor(() -> received(guid).size() == 2);
        assertEquals(AVResolutionType.Deleted, received(guid).get(1).resolution);

        // With the core service gone, the sync ends in the handler's error callback.
        mStandIn.stop();
        Robolectric.setupService(AntivirusJobService.class).onStartJob(null);
        // Logger.debug without a tag uses "ThorMobile", and Robolectric's ShadowLog captures it.
        waitFor(() -> ShadowLog.getLogsForTag("ThorMobile").stream()
                .anyMatch(log -> log.msg.startsWith("AV: sync commands error")));
    }

    private void openVigilanceHome() {
        // setup takes the activity to resumed; onChangeFragment then navigates to the vigilance
        // home.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.onChangeFragment(R.id.mainVigilanceFragment);
        settle();
        assertEquals(R.id.mainVigilanceFragment, destination());
    }

    /** Expands the infection row showing the given name and presses one of its buttons. */
    private void clickInfection(String name, int buttonId) {
        ExpandableListView list = mActivity.findViewById(R.id.expandableListViewInfections);
        View row = list.getChildAt(0);
        // Only the first row is checked, so the named entry must be first in the list.
        assertEquals(name, ((TextView) row.findViewById(R.id.textViewFile)).getText().toString());
        // Clicks group 0, which expands it and shows its buttons.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        settle();
        // Finds the first view with that id in the list, which is the expanded row's button.
        list.findViewById(buttonId).performClick();
        settle();
    }

    private void waitForScanEnd() {
        // Both conditions are needed: the engine turns Idle before the screen hides the dots on
        // the main looper.
        waitFor(() -> mHandler.getAVEngineStatus() == AVEngineStatus.Idle
                && mActivity.findViewById(R.id.imageViewDots).getVisibility() == View.INVISIBLE);
        settle();
    }

    private void click(int viewId) {
        // performClick returns true only when a click listener is set.
        assertTrue(mActivity.findViewById(viewId).performClick());
        settle();
    }

    private void back() {
        mActivity.onBackPressed();
        settle();
    }

    private void settle() {
        // Advances the paused main looper by 500 ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int destination() {
        return Navigation.findNavController(mActivity, R.id.navHostFragmentMain).getCurrentDestination().getId();
    }

    private String text(int viewId) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) mActivity.findViewById(viewId)).getText().toString();
    }

    /** The records of one infection that the core service stand-in received, in order. */
    private List<InfectionInfo> received(String guid) {
        // One JSON record per line, in the order CoreServiceStandIn received them.
        File file = new File(mDataDir, "received-infections.jsonl");
        try {
            // An empty list while nothing has been received, so waitFor can poll before the first
            // sync.
            return !file.exists() ? Collections.emptyList() : Files.readAllLines(file.toPath()).stream()
                    .map(line -> GsonSerializer.deserialize(line, InfectionInfo.class))
                    .filter(info -> guid.equals(info.infectionGuid)).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static File write(File file, String text) throws Exception {
        // Overwrites any existing file with the UTF-8 bytes of the text.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
