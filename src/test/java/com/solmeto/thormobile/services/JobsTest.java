/*
 * Robolectric tests that run the app's background jobs and log upload end to end against a
 * CoreServiceStandIn started on a temporary folder. Each test writes JSON files into that folder
 * for the core service to answer with, runs a job service, drawer click or client call, waits for
 * the asynchronous outcome, then reads the .jsonl records kept there of what the app sent. setUp
 * stores a baseline group policy with every module off before any test runs. tearDown stops the
 * service unless a test already did, and clears the coreservice.url property. runJob drives each
 * JobService through the lifecycle the system would use.
 */
package com.solmeto.thormobile.services;

import static com.solmeto.thormobile.AppTestSupport.startApp;
import static com.solmeto.thormobile.AppTestSupport.startCoreService;
import static com.solmeto.thormobile.AppTestSupport.storeLicense;
import static com.solmeto.thormobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.servermessages.IServerMessagesClient;
import com.solmeto.thormobile.database.dao.DlgInfoEntryDao;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.logging.LogFile;
import com.solmeto.thormobile.domain.servermessages.ServerMessage;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;
import com.solmeto.thormobile.ui.MainActivity;
import com.solmeto.thormobile.ui.fragments.VectorNFragment;

import io.reactivex.disposables.CompositeDisposable;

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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The scheduled licence, policy and statistics jobs run as the system runs them (service created,
 * onStartJob, done at jobFinished), log upload from the drawer and the server messages client,
 * begun behind the licence check (a stored licence), against the core service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Time spans in milliseconds, the unit the policy intervals and JobInfo intervals use.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files and records never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Set to null by a test that stops the service itself, so tearDown does not stop it twice.
     */
    private CoreServiceStandIn mStandIn;
    /**
     * Folder the core service runs on: write() puts its input files here and records() reads what
     * it logged.
     */
    private File mData;
    private Application mApp;
    private LocalStorageHandler mStorage;

    @Before
    public void setUp() throws Exception {
        // The core service is started before startApp, and tearDown undoes both steps in reverse.
        mData = mFolder.newFolder("core");
        mStandIn = startCoreService(mData);
        mApp = startApp();
        mStorage = AppTestSupport.localStorage();
        // DLG and antivirus off, so no module starts unless a test's policy says so.
        mStorage.saveObject("GroupPolicy", policy(1, false, false, 24 * HOUR, 2 * HOUR), GroupPolicy.class);
    }

    @After
    public void tearDown() {
        // The upload test stops the service midway and clears this field, so it can be null here.
        if (mStandIn != null) {
            mStandIn.stop();
        }
        // Cleared so the address set for this test's service cannot reach the next test.
        System.clearProperty("coreservice.url");
    }

    /** On a phone in landscape the drawer's rows don't all fit: the list is scrolled to its end. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void uploadLogsFromTheDrawerSendsTheLoggedFileAndToastsTheOutcome() throws Exception {
        // A stored licence lets MainActivity open instead of the activation flow.
        storeLicense(300, 10 * DAY);
        // Logged before the upload so the sent file's content can be checked for this exact line.
        Logger.debug("jobs test marker");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Proves the landscape size makes the drawer overflow; otherwise the scroll loop below
        // would test nothing.
        assertTrue(drawer.getLastVisiblePosition() < drawer.getCount() - 1);
        // Scrolls a third of a screen at a time and idles the main looper so the list lays out
        // again before getLastVisiblePosition is read; the loop ends once the last row is on
        // screen.
        while (drawer.getLastVisiblePosition() < drawer.getCount() - 1) {
            drawer.scrollListBy(drawer.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View uploadLogs = AppTestSupport.drawerRow(activity, R.string.nav_logs_title);

        // Toasts appear asynchronously, so the count is taken first and the test waits for it to
        // grow.
        int toasts = ShadowToast.shownToastCount();
        uploadLogs.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(mApp.getString(R.string.toast_logs_success), ShadowToast.getTextOfLatestToast());
        // The first line of received-logs.jsonl is the LogFile the app uploaded.
        LogFile sent = GsonSerializer.deserialize(records("received-logs.jsonl").get(0), LogFile.class);
        assertEquals("serviceLogs.txt", sent.fileName);
        assertTrue(sent.content.contains("ThorMobile : jobs test marker\n"));

        // With the service gone, the second upload must fail: its toast names a ConnectException
        // and no second record is written.
        mStandIn.stop();
        mStandIn = null;
        uploadLogs.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertEquals(1, records("received-logs.jsonl").size());
    }

    @Test
    public void statisticsJobDeletesOldDlgHistoryAndFillsTheVectorNScreen() throws Exception {
        storeLicense(300, 10 * DAY);
        // Two blocked entries, eight days and one day old; after the job only the one-day entry
        // remains.
        DlgInfoEntryDao history = MainDatabase.getDatabase(mApp).dlgInfoEntryDao();
        history.insert(blocked("old.example", 8 * DAY));
        history.insert(blocked("recent.example", DAY));
        // Beaconing (risk 300, 7 matches, last seen an hour ago) and Port scan (risk 100, 2
        // matches, two days ago); the newer one is expected as group 0.
        write("detections.json", GsonSerializer.serialize(Arrays.asList(
                detection("Beaconing", 300, 7, HOUR), detection("Port scan", 100, 2, 2 * DAY))));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onChangeFragment(R.id.vectorNFragment);
        shadowOf(Looper.getMainLooper()).idle();
        TextView riskLevel = activity.findViewById(R.id.textViewVectorNRiskLevel);
        // Before the job runs, the screen shows the low risk text.
        assertEquals(mApp.getString(R.string.vectorNRisk_low), riskLevel.getText().toString());

        // A screen that registers while the listeners are told keeps none of the rest from it.
        CountDownLatch telling = new CountDownLatch(1);
        CountDownLatch registered = new CountDownLatch(1);
        AtomicInteger toldAfter = new AtomicInteger();
        // The first listener signals that notification has begun, then blocks until the test has
        // registered another listener, for at most 20 seconds.
        Provider.getInstance().vectorNHandler.addListener(() -> {
            telling.countDown();
            try {
                registered.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Counts its calls; it must be told exactly once even though a listener is added
        // mid-notification.
        Provider.getInstance().vectorNHandler.addListener(toldAfter::incrementAndGet);

        // The job runs to jobFinished, so the DLG cleanup and detection fetch are done by the time
        // it returns.
        runJob(StatisticsJobService.class);
        waitFor(() -> telling.getCount() == 0);
        // Registered while the first listener is still blocked inside the notification.
        Provider.getInstance().vectorNHandler.addListener(() -> { });
        registered.countDown();
        // Waits for both the second listener's single call and the risk text switching to high.
        waitFor(() -> toldAfter.get() == 1
                && mApp.getString(R.string.vectorNRisk_high).equals(riskLevel.getText().toString()));
        ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.expandableListViewVectorN)).getExpandableListAdapter();
        assertEquals(2, list.getGroupCount());
        VectorNModel newest = (VectorNModel) list.getGroup(0);
        assertEquals("Beaconing", newest.pattern);
        assertEquals(7, newest.count);
        List<DlgInfoEntry> kept = history.getAll();
        assertEquals(1, kept.size());
        assertEquals("recent.example", kept.get(0).domain);

        // Leaving the screen drops its queries with its views.
        Object vectorNScreen = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragmentMain)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // mDisposable is private, so it is read by reflection; size 0 means its subscriptions were
        // cleared when the screen was left.
        Field disposable = VectorNFragment.class.getDeclaredField("mDisposable");
        disposable.setAccessible(true);
        assertEquals(0, ((CompositeDisposable) disposable.get(vectorNScreen)).size());
    }

    @Test
    public void policyJobAppliesANewerPolicyAndModulesHandlerReschedulesFromIt() throws Exception {
        storeLicense(400, 10 * DAY);
        // The stored policy has the antivirus on; the newer one turns it off and DLG on.
        mStorage.saveObject("GroupPolicy", policy(1, false, true, 24 * HOUR, 2 * HOUR), GroupPolicy.class);
        // Id 2 with a later lastModifiedDate, licensing every 6 hours and policy checks every 3
        // hours.
        write("policy.json", GsonSerializer.serialize(policy(2, true, false, 6 * HOUR, 3 * HOUR), GroupPolicy.class));
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);

        runJob(PolicyJobService.class);
        // Rescheduling happens asynchronously after the job, so the test waits until the
        // statistics job exists and the antivirus job is gone.
        waitFor(() -> scheduler.getPendingJob(StatisticsJobService.JOB_ID) != null
                && scheduler.getPendingJob(AntivirusJobService.JOB_ID) == null);
        // The newer policy replaced the stored one.
        assertEquals(2, mStorage.getObject("GroupPolicy", GroupPolicy.class).id);
        assertJob(scheduler, LicenseJobService.JOB_ID, LicenseJobService.class, 6 * HOUR);
        assertJob(scheduler, PolicyJobService.JOB_ID, PolicyJobService.class, 3 * HOUR);
        assertJob(scheduler, StatisticsJobService.JOB_ID, StatisticsJobService.class, 12 * HOUR);
        assertNull(scheduler.getPendingJob(AntivirusJobService.JOB_ID));
    }

    @Test
    public void licenseJobSendsTheStoredLicenseAndKeepsItWhenRefused() throws Exception {
        LicenseInfo stored = storeLicense(300, 10 * DAY);

        runJob(LicenseJobService.class);
        // The refusal shows up only as a LicenseHandler log entry, so the test polls the captured
        // logs for it.
        waitFor(() -> ShadowLog.getLogsForTag("LicenseHandler").stream()
                .anyMatch(log -> log.msg.startsWith("Get license error")));
        // Each licensing record holds the request path and the licenseInfo body the app sent.
        JsonObject request = JsonParser.parseString(records("received-licensing.jsonl").get(0)).getAsJsonObject();
        assertEquals("/api/Licensing/GetLicenseInfo", request.get("path").getAsString());
        LicenseInfo sent = GsonSerializer.deserialize(request.get("licenseInfo").toString(), LicenseInfo.class);
        assertEquals(stored.key, sent.key);
        // The app attaches clientInfo to the stored licence before sending it.
        assertNotNull(sent.clientInfo);

        // After the refusal the stored key and expiry are unchanged, but the stored licence now
        // carries the same clientInfo that was sent.
        LicenseInfo kept = mStorage.getObject("LicenseInfo", LicenseInfo.class);
        assertEquals(stored.key, kept.key);
        assertEquals(stored.expirationDate, kept.expirationDate);
        assertEquals(sent.clientInfo, kept.clientInfo);
    }

    @Test
    public void serverMessagesStayPendingUntilSentBackResolved() throws Exception {
        storeLicense(300, 10 * DAY);
        ServerMessage lock = message("m-1", 101);
        ServerMessage locate = message("m-2", 100);
        write("server-messages.json", GsonSerializer.serialize(Arrays.asList(lock, locate)));
        // The client is a private field of Provider, so it is read by reflection.
        Field field = Provider.class.getDeclaredField("mServerMessagesClient");
        field.setAccessible(true);
        IServerMessagesClient client = (IServerMessagesClient) field.get(Provider.getInstance());

        // Both messages are pending, in the order the file lists them.
        assertEquals(Arrays.asList(lock, locate), pending(client));
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Only the lock message is resolved; the callback records "ok" or the exception.
        client.sendResolvedMessages(Collections.singletonList(lock), new ResultCallback() {
            @Override public void onSuccess() { outcome.set("ok"); }
            @Override public void onError(Exception e) { outcome.set(e); }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        // The record shows the resolved message as it was sent back.
        assertEquals(lock, GsonSerializer.deserialize(records("received-resolved-messages.jsonl").get(0), ServerMessage.class));
        // The resolved message is no longer pending; the other one stays.
        assertEquals(Collections.singletonList(locate), pending(client));
    }

    /**
     * As the system runs a job: the service is created and started, and the job is done when it
     * calls jobFinished. JobParameters can't be built outside the system; the services only hand
     * it back to jobFinished.
     */
    private static void runJob(Class<? extends JobService> type) {
        // create() runs the service's onCreate, as the system does before starting a job.
        JobService service = Robolectric.buildService(type).create().get();
        // True means the work continues off the calling thread, and the job ends only when
        // jobFinished is called.
        assertTrue(service.onStartJob(null));
        // The shadow sets this flag when the service calls jobFinished.
        waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    private static void assertJob(JobScheduler scheduler, int id, Class<?> service, long interval) {
        // Checks the target service class and the periodic interval of the scheduled job with this
        // id.
        JobInfo job = scheduler.getPendingJob(id);
        assertEquals(service.getName(), job.getService().getClassName());
        assertEquals(interval, job.getIntervalMillis());
    }

    private static List<ServerMessage> pending(IServerMessagesClient client) {
        // Holds either the list or the exception, whichever callback fires first; the test waits
        // until one of them is set.
        AtomicReference<Object> result = new AtomicReference<>();
        client.getPendingMessages(new ResultCallbackTyped<List<ServerMessage>>() {
            @Override public void onResult(List<ServerMessage> messages) { result.set(messages); }
            @Override public void onError(Exception e) { result.set(e); }
        });
        waitFor(() -> result.get() != null);
        @SuppressWarnings("unchecked")
        List<ServerMessage> messages = (List<ServerMessage>) result.get();
        return messages;
    }

    private static GroupPolicy policy(int id, boolean dlg, boolean antivirus, long licensingInterval, long policyInterval) {
        GroupPolicy policy = new GroupPolicy();
        policy.id = id;
        // Derived from the id, so a higher id is also later: id 2 gives 1700000000002 against
        // 1700000000001 for id 1.
        policy.lastModifiedDate = new Date(1700000000000L + id);
        policy.groupPolicyGeneral.licensingCheckInterval = licensingInterval;
        policy.groupPolicyGeneral.policyCheckInterval = policyInterval;
        policy.groupPolicyDLG.shouldEnableDLG = dlg;
        // VectorN follows the DLG flag, so one switch turns both modules on or off.
        policy.groupPolicyVectorN.shouldEnableVectorN = dlg;
        policy.groupPolicyAntivirus.shouldEnableAntivirus = antivirus;
        return policy;
    }

    private static DlgInfoEntry blocked(String domain, long age) {
        DlgInfoEntry entry = new DlgInfoEntry();
        entry.domain = domain;
        entry.threatType = "Malware";
        // Age counts back from now, so an 8-day age places the entry eight days in the past.
        entry.timestamp = System.currentTimeMillis() - age;
        return entry;
    }

    private static VectorNInfo detection(String pattern, int risk, int count, long age) {
        VectorNInfo info = new VectorNInfo();
        info.patternName = pattern;
        info.risk = risk;
        info.patternMatchesCount = count;
        // The last match counts back from now, like the DLG entry timestamps.
        info.lastMatch = new Date(System.currentTimeMillis() - age);
        return info;
    }

    private static ServerMessage message(String id, int category) {
        ServerMessage message = new ServerMessage();
        message.messageId = id;
        message.messageCategory = category;
        message.content = "{}";
        // A fixed time rather than the clock, so messages built alike carry the same timestamp.
        message.timestamp = new Date(1700000000123L);
        return message;
    }

    private void write(String name, String json) throws Exception {
        // Written as UTF-8 into the core service's folder under the given name.
        Files.write(new File(mData, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> records(String name) {
        // One string per line of the named .jsonl file in the core service's folder.
        return AppTestSupport.records(mData, name);
    }
}
