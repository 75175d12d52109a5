package com.solmeto.thormobile.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.solmeto.thormobile.AppTestSupport.waitFor;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Environment;

import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.handlers.IAntivirusHandler;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.services.AntivirusJobService;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The on-device scanner through Provider's AntivirusHandler, the engine stand-in with the
 * signature list shipped in assets/mavapi, and the antivirus job against the core service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AntivirusTest {
    /** Bytes of the "Test/Marker.A" signature in assets/mavapi/signatures.vdf. */
    private static final String SIGNATURE = "MAVAPI-TEST-SIGNATURE-ALPHA";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private final AtomicInteger mFound = new AtomicInteger();
    private final AtomicInteger mResolutions = new AtomicInteger();
    private final AtomicInteger mFinished = new AtomicInteger();
    private CoreServiceStandIn mStandIn;
    private File mDataDir;
    private IAntivirusHandler mHandler;
    private File mInfected;
    private File mClean;

    private final IAntivirusListener mListener = new IAntivirusListener() {
        @Override public void onInfectionFound() { mFound.incrementAndGet(); }
        @Override public void onResolutionChanged() { mResolutions.incrementAndGet(); }
        @Override public void onScanFinished() { mFinished.incrementAndGet(); }
    };

    @Before
    public void setUp() throws Exception {
        mDataDir = mFolder.newFolder("core");
        mStandIn = CoreServiceStandIn.start(mDataDir);
        System.setProperty("coreservice.url", mStandIn.url());
        mApp = AppTestSupport.startApp();
        mHandler = Provider.getInstance().antivirusHandler;
        mHandler.addListener(mListener);

        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        mInfected = write(new File(downloads, "invoice.pdf"), "%PDF-1.4 header " + SIGNATURE + " trailer");
        mClean = write(new File(downloads, "notes.txt"), "MAVAPI-TEST-SIGNATURE (no match) and plain text");
    }

    @After
    public void tearDown() throws Exception {
        mHandler.removeListener(mListener);
        mStandIn.stop();
    }

    @Test
    public void scanFindsOnlyTheFileHoldingASignature() {
        mHandler.initialize();
        mHandler.startScan();

        List<InfectionModel> infections = mHandler.getAllInfections();
        assertEquals(1, infections.size());
        InfectionModel infection = infections.get(0);
        assertEquals(mInfected.getAbsolutePath(), infection.filePath);
        assertEquals("invoice.pdf", infection.fileName);
        assertEquals("Test/Marker.A", infection.threatName);
        assertEquals("malware", infection.threatType);
        assertEquals(1, mFound.get());
        assertEquals(1, mFinished.get());
        assertEquals(0, mHandler.getAVEngineStatus());

        // A second scan finds the same file again and refreshes its record instead of adding one.
        mHandler.startScan();
        assertEquals(Collections.singletonList(infection.infectionGuid), guids(mHandler.getAllInfections()));
    }

    @Test
    public void stopDuringAScanCancelsIt() throws Exception {
        int files = 1500;
        File many = new File(Environment.getExternalStorageDirectory(), "many");
        many.mkdirs();
        for (int i = 0; i < files; i++) {
            write(new File(many, "f" + i + ".bin"), SIGNATURE);
        }
        mHandler.initialize();

        Thread scan = new Thread(mHandler::startScan);
        scan.start();
        waitFor(() -> mFound.get() > 0);
        assertEquals(100, mHandler.getAVEngineStatus());

        mHandler.stopScan();
        assertEquals(200, mHandler.getAVEngineStatus());
        assertFalse(Thread.currentThread().isInterrupted());

        scan.join(30000);
        assertFalse(scan.isAlive());
        assertEquals(0, mHandler.getAVEngineStatus());
        assertEquals(1, mFinished.get());
        assertTrue(mHandler.getAllInfections().size() < files);
    }

    @Test
    public void excludeRemoveExclusionAndDeleteThroughTheHandler() throws Exception {
        mHandler.initialize();
        mHandler.startScan();
        String guid = mHandler.getAllInfections().get(0).infectionGuid;

        mHandler.excludeInfection(guid);
        assertTrue(mHandler.getAllInfections().isEmpty());
        assertEquals(Collections.singletonList(guid), guids(mHandler.getAllExclusions()));
        // An excluded file is skipped by the next scan.
        mHandler.startScan();
        assertTrue(mHandler.getAllInfections().isEmpty());

        mHandler.removeExclusion(guid, mInfected.getAbsolutePath());
        assertTrue(mHandler.getAllExclusions().isEmpty());
        assertEquals(Collections.singletonList(guid), guids(mHandler.getAllInfections()));

        mHandler.deleteInfection(guid, mInfected.getAbsolutePath());
        assertFalse(mInfected.exists());
        assertTrue(mClean.exists());
        assertTrue(mHandler.getAllInfections().isEmpty());
        assertEquals(3, mResolutions.get());

        try {
            mHandler.deleteInfection(guid, mInfected.getAbsolutePath());
            fail("deleting a missing file must fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(mInfected.getAbsolutePath()));
        }
    }

    @Test
    public void antivirusJobSendsTheRecordsAndAppliesAQueuedDelete() throws Exception {
        mHandler.reschedule(60 * 60 * 1000L);
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(AntivirusJobService.JOB_ID);
        assertEquals(AntivirusJobService.class.getName(), job.getService().getClassName());

        mHandler.initialize();
        mHandler.startScan();
        String guid = mHandler.getAllInfections().get(0).infectionGuid;
        InfectionInfo delete = new InfectionInfo();
        delete.infectionGuid = guid;
        delete.filePath = mInfected.getAbsolutePath();
        delete.resolution = 900;
        Files.write(new File(mDataDir, "antivirus-commands.json").toPath(),
                GsonSerializer.serialize(Collections.singletonList(delete)).getBytes(StandardCharsets.UTF_8));

        Robolectric.setupService(AntivirusJobService.class).onStartJob(null);
        waitFor(() -> !mInfected.exists() && mHandler.getAllInfections().isEmpty() && mResolutions.get() > 0);
        assertEquals(0, received(guid).get(0).resolution);
        assertTrue(mClean.exists());

        // The next run reports the applied command, which the stand-in then stops serving.
        Robolectric.setupService(AntivirusJobService.class).onStartJob(null);
        waitFor(() -> received(guid).size() == 2);
        assertEquals(1100, received(guid).get(1).resolution);
    }

    private List<InfectionInfo> received(String guid) {
        List<InfectionInfo> result = new ArrayList<>();
        try {
            File file = new File(mDataDir, "received-infections.jsonl");
            if (!file.exists()) return result;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                InfectionInfo info = GsonSerializer.deserialize(line, InfectionInfo.class);
                if (guid.equals(info.infectionGuid)) result.add(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static List<String> guids(List<InfectionModel> models) {
        List<String> guids = new ArrayList<>();
        for (InfectionModel model : models) guids.add(model.infectionGuid);
        return guids;
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
