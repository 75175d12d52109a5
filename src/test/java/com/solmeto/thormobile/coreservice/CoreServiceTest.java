package com.solmeto.thormobile.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.IPolicyHandler;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfo;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.logging.LogFile;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The core service clients, through the handlers Provider builds, against the core service
 * stand-in. Licence refusals are covered by ui.ActivationTest, locations and client-info
 * notifications by devicemanagement.DeviceManagementTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CoreServiceStandIn mStandIn;
    private File mData;

    @Before
    public void setUp() throws Exception {
        mData = mFolder.newFolder("core");
        mStandIn = CoreServiceStandIn.start(mData);
        System.setProperty("coreservice.url", mStandIn.url());
        // Provider, the request queue and the Room databases outlive a test in the sandbox.
        resetSingletons();
        Provider.injectAppContext(mApp);

        LicenseInfo licence = new LicenseInfo();
        licence.type = 300;
        licence.key = "KEY-0001";
        licence.email = "user@example.com";
        licence.clientInfo = new ClientInfo();
        licence.clientInfo.username = "user";
        Field storage = Provider.class.getDeclaredField("mLocalStorageHandler");
        storage.setAccessible(true);
        ((ILocalStorageHandler) storage.get(Provider.getInstance())).saveObject("LicenseInfo", licence, LicenseInfo.class);
    }

    @After
    public void tearDown() throws Exception {
        resetSingletons();
        mStandIn.stop();
    }

    @Test
    public void policyCheckAppliesANewerPolicyThenReportsUpToDate() throws Exception {
        GroupPolicy newer = new GroupPolicy();
        newer.id = 42;
        newer.lastModifiedDate = new Date(1700000000123L);
        newer.groupPolicyGeneral.licensingCheckInterval = TimeUnit.HOURS.toMillis(24);
        newer.groupPolicyGeneral.policyCheckInterval = TimeUnit.HOURS.toMillis(2);
        write("policy.json", GsonSerializer.serialize(newer, GroupPolicy.class));

        IPolicyHandler policies = Provider.getInstance().policyHandler;
        AtomicReference<GroupPolicy> changed = new AtomicReference<>();
        AtomicInteger upToDate = new AtomicInteger();
        policies.addListener(new IGroupPolicyListener() {
            @Override public void onPolicyChanged(GroupPolicy groupPolicy) { if (groupPolicy.id == 42) changed.set(groupPolicy); }
            @Override public void onPolicyUpToDate() { upToDate.incrementAndGet(); }
        });

        policies.checkUpdates();
        waitFor(() -> changed.get() != null);
        assertEquals(newer.lastModifiedDate, policies.getPolicy().lastModifiedDate);
        assertEquals(0, upToDate.get());

        policies.checkUpdates();
        waitFor(() -> upToDate.get() == 1);
        assertEquals(42, policies.getPolicy().id);
    }

    @Test
    public void downloadedFilterFlagsADomainThatTheReportConfirmsAndItIsLogged() throws Exception {
        write("malicious-domains.txt", "evil.example Phishing\nbad.example Malware\n");
        Provider.getInstance().dlgHandler.start();

        // The host's part of DownloadManager: fetch the recorded URL into its destination.
        DownloadManager downloads = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The checksum matched and the filter was loaded once the file got its final name.
        File filter = new File(mApp.getExternalFilesDir("Filter"), "thormobilefilter");
        waitFor(filter::exists);

        assertFalse(isInfected("clean.example"));
        assertTrue(records("received-malicious-domains.jsonl").isEmpty());
        assertTrue(isInfected("www.evil.example"));
        waitFor(() -> records("received-malicious-domains.jsonl").size() == 1
                && Provider.getInstance().dlgHandler.getAllDomains().size() == 1);
        ProxyAndTrafficActionInfo logged = GsonSerializer.deserialize(records("received-malicious-domains.jsonl").get(0), ProxyAndTrafficActionInfo.class);
        assertEquals("www.evil.example", logged.url);
        assertEquals("Phishing", Provider.getInstance().dlgHandler.getAllDomains().get(0).threatType);
    }

    @Test
    public void detectionsAreFetchedAndStored() throws Exception {
        write("detections.json", "[{\"patternName\":\"Beaconing\",\"risk\":3,\"patternMatchesCount\":7,"
                + "\"lastMatch\":\"2024-03-01T10:00:00.000+0000\"}]");
        Provider.getInstance().vectorNHandler.updateDetections();
        waitFor(() -> Provider.getInstance().vectorNHandler.getDetections().size() == 1);
        assertEquals("Beaconing", Provider.getInstance().vectorNHandler.getDetections().get(0).pattern);
        assertEquals(7, Provider.getInstance().vectorNHandler.getDetections().get(0).count);
    }

    @Test
    public void uploadLogsSendsTheLocalLogFileAndFailsWithoutOne() throws Exception {
        File logs = new File(Environment.getExternalStorageDirectory(), "ThorMobile/serviceLogs.txt");
        logs.delete();
        List<Object> outcome = upload();
        assertTrue(outcome.get(0) instanceof FileNotFoundException);
        assertTrue(records("received-logs.jsonl").isEmpty());

        Logger.debug("upload marker");
        outcome = upload();
        assertEquals("ok", outcome.get(0));
        LogFile sent = GsonSerializer.deserialize(records("received-logs.jsonl").get(0), LogFile.class);
        assertEquals("serviceLogs.txt", sent.fileName);
        assertTrue(sent.content.contains("ThorMobile : upload marker\n"));
    }

    private List<Object> upload() throws Exception {
        List<Object> outcome = new ArrayList<>();
        Provider.getInstance().loggingHandler.uploadLogs(new ResultCallback() {
            @Override public void onSuccess() { outcome.add("ok"); }
            @Override public void onError(Exception ex) { outcome.add(ex); }
        });
        waitFor(() -> !outcome.isEmpty());
        return outcome;
    }

    private boolean isInfected(String domain) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Provider.getInstance().dlgHandler.isDomainInfected(domain, new ResultCallbackTyped<Boolean>() {
            @Override public void onResult(Boolean infected) { result.set(infected); }
            @Override public void onError(Exception ex) { result.set(ex); }
        });
        waitFor(() -> result.get() != null);
        return (Boolean) result.get();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(mData, name).toPath(), text.getBytes("UTF-8"));
    }

    private List<String> records(String name) {
        try {
            File file = new File(mData, name);
            return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{Provider.class, CoreServiceRequestQueue.class,
                LocalStorageDatabase.class, MainDatabase.class}) {
            Field field = type.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof androidx.room.RoomDatabase) ((androidx.room.RoomDatabase) instance).close();
            field.set(null, null);
        }
    }
}
