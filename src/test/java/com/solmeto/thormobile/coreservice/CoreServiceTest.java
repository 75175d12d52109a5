package com.solmeto.thormobile.coreservice;

import static com.solmeto.thormobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Core service branches the job tests do not reach, through the handlers Provider builds, against
 * the core service stand-in. Elsewhere against the stand-in: licence refusals ("101", "401") in
 * ui.ActivationTest, a newer policy, detections and the log upload in services.JobsTest, the filter,
 * domain report and malicious-domain log in dlg.DlgTest, locations and client-info notifications
 * in devicemanagement.DeviceManagementTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CoreServiceStandIn mStandIn;
    private File mData;

    @Before
    public void setUp() throws Exception {
        mData = mFolder.newFolder("core");
        mStandIn = AppTestSupport.startCoreService(mData);
        AppTestSupport.startApp();
        AppTestSupport.storeLicense(300, 86400000L);
    }

    @After
    public void tearDown() {
        mStandIn.stop();
        // System properties are JVM-wide, so clearing this one keeps its value from reaching later
        // tests in the same run.
        System.clearProperty("coreservice.url");
    }

    @Test
    public void policyCheckReportsUpToDateWhenTheServiceHasTheSamePolicy() throws Exception {
        GroupPolicy current = new GroupPolicy();
        current.id = 42;
        // The final assertion compares Date values to the millisecond, so the 123 ms part has to
        // survive local storage and the JSON written below.
        current.lastModifiedDate = new Date(1700000000123L);
        current.groupPolicyGeneral.licensingCheckInterval = 86400000L;
        current.groupPolicyGeneral.policyCheckInterval = 7200000L;
        AppTestSupport.localStorage().saveObject("GroupPolicy", current, GroupPolicy.class);
        Files.write(new File(mData, "policy.json").toPath(), GsonSerializer.serialize(current, GroupPolicy.class).getBytes("UTF-8"));

        IPolicyHandler policies = Provider.getInstance().policyHandler;
        // Loaded before the listener exists, so the counters below only see what checkUpdates
        // produces.
        policies.getPolicy();
        AtomicBoolean changed = new AtomicBoolean();
        // A count rather than a flag, so the wait passes on exactly one up-to-date notice.
        AtomicInteger upToDate = new AtomicInteger();
        policies.addListener(new IGroupPolicyListener() {
            @Override public void onPolicyChanged(GroupPolicy groupPolicy) { changed.set(true); }
            @Override public void onPolicyUpToDate() { upToDate.incrementAndGet(); }
        });

        policies.checkUpdates();
        waitFor(() -> upToDate.get() == 1);
        assertFalse(changed.get());
        assertEquals(current.lastModifiedDate, policies.getPolicy().lastModifiedDate);
    }

    @Test
    public void uploadLogsWithoutALocalLogFileFailsAndSendsNothing() {
        // File.delete returns false when the file is absent and that result is ignored, so the
        // test starts without a log either way.
        new File(Environment.getExternalStorageDirectory(), "ThorMobile/serviceLogs.txt").delete();
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Either callback fills outcome, with "ok" or with the exception, so a non-null value is
        // the signal the wait below looks for.
        Provider.getInstance().loggingHandler.uploadLogs(new ResultCallback() {
            @Override public void onSuccess() { outcome.set("ok"); }
            @Override public void onError(Exception ex) { outcome.set(ex); }
        });
        waitFor(() -> outcome.get() != null);
        // If the outcome was "ok" or another exception type, the message shows what arrived
        // instead.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof FileNotFoundException);
        assertFalse(new File(mData, "received-logs.jsonl").exists());
    }
}
