/*
 * Exercises the app's key-value local storage and two histories, blocked DNS domains and antivirus
 * infection records, straight through their handlers and with no core service. Each test starts
 * the app first. The history tests then build DlgDbHandler and AntivirusDbHandler themselves from
 * the DAOs that MainDatabase returns. The static builders at the end fill in only the fields the
 * assertions look at, and they pick timestamps so that result order is fixed.
 */
package com.solmeto.thormobile.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solmeto.thormobile.AppTestSupport;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.domain.antivirus.AvInfectionCmd;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.dlg.DomainReportInfo;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.handlers.db.AntivirusDbHandler;
import com.solmeto.thormobile.handlers.db.DlgDbHandler;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Local storage and the DLG / infection history through the app's own Room databases.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageAndHistoryTest {
    /**
     * The application context from Robolectric, passed to MainDatabase and to AntivirusDbHandler.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() throws Exception {
        // The database singletons outlive a test in the sandbox, while each test gets a fresh
        // data folder.
        AppTestSupport.startApp();
    }

    @Test
    public void localStorageSavesReadsReplacesAndDeletes() {
        LocalStorageHandler storage = AppTestSupport.localStorage();
        DomainReportInfo first = report("a.example", "Malware");
        DomainReportInfo second = report("b.example", "Phishing");

        storage.saveObject("Report", first, DomainReportInfo.class);
        assertTrue(storage.exist("Report"));
        assertEquals(first, storage.getObject("Report", DomainReportInfo.class));

        // A second save under the same key replaces the first value, so the read returns only the
        // newer report.
        storage.saveObject("Report", second, DomainReportInfo.class);
        assertEquals(second, storage.getObject("Report", DomainReportInfo.class));

        // After a delete, exist turns false and getObject returns null instead of throwing.
        storage.deleteObject("Report");
        assertFalse(storage.exist("Report"));
        assertNull(storage.getObject("Report", DomainReportInfo.class));
    }

    @Test
    public void dlgHistoryMostBlockedWhitelistAndAgeCut() {
        DlgDbHandler history = new DlgDbHandler(MainDatabase.getDatabase(mContext).dlgInfoEntryDao());
        // An empty history gives null here, not an aggregate with a zero count.
        assertNull(history.getMostBlocked());
        long now = System.currentTimeMillis();
        // Four rows are added: bad.example twice, other.example once, and old.example eight days
        // back, so bad.example leads with 2 blocks.
        history.add(blocked("bad.example", now));
        history.add(blocked("bad.example", now - 1000));
        history.add(blocked("other.example", now));
        history.add(blocked("old.example", now - TimeUnit.DAYS.toMillis(8)));

        DlgModelAggregated most = history.getMostBlocked();
        assertEquals("bad.example", most.domain);
        assertEquals(2, most.blocksCount);
        assertFalse(most.isWhitelisted);

        // The whitelist flag is set by domain, and the aggregate built afterwards reflects it.
        history.setIsWhitelisted("bad.example", true);
        assertTrue(history.getMostBlocked().isWhitelisted);

        // With a 7-day limit only the 8-day-old row goes. The three rows left include both
        // bad.example rows, so getAll lists rows rather than domains.
        history.deleteOlderHistory(7);
        List<String> domains = new ArrayList<>();
        for (DlgModel model : history.getAll()) domains.add(model.domain);
        assertEquals(3, domains.size());
        assertFalse(domains.contains("old.example"));
    }

    @Test
    public void infectionRecordsByResolutionPendingUnsyncedAndExclusions() {
        AntivirusDbHandler records = new AntivirusDbHandler(mContext,
                MainDatabase.getDatabase(mContext).infectionInfoEntryDao());
        // Three records: "found" (resolution 0, processed, unsynced), "excluded" (resolution 1200,
        // processed, synced) and "server" (fileType 300, resolution 900, unprocessed, unsynced).
        records.add(infection("found", "/sdcard/Download/found.bin", 0, 0, true, false));
        records.add(infection("excluded", "/sdcard/Download/evil.apk", 0, 1200, true, true));
        records.add(infection("server", "com.bad.app", 300, 900, false, false));

        // Filtering by the resolution set {0} keeps only "found", and its file name is the last
        // path segment, found.bin.
        List<InfectionModel> found = records.getAllInfectionModels(new int[]{0});
        assertEquals(1, found.size());
        assertEquals("found.bin", found.get(0).fileName);
        // With {0, 900} both "found" and "server" return. "server" carries the current time and
        // "found" one second less, so "found" at index 1 means the newest record comes first.
        assertEquals("found", records.getAllInfectionModels(new int[]{0, 900}).get(1).infectionGuid);
        // For the fileType 300 record the test expects the process name as fileName, not a segment
        // of the package-like path.
        assertEquals("Bad App", records.getAllInfectionModels(new int[]{900}).get(0).fileName);

        // Only "server" is unprocessed, so it is the one pending command.
        assertEquals(1, records.getPendingCmds().size());
        assertEquals("server", records.getPendingCmds().get(0).infectionGuid);
        // "found" and "server" are both unsynced; "excluded" was stored as synced.
        assertEquals(2, records.getUnSyncedCmds().size());
        // The resolution-1200 record yields an exclusion keyed by its file name evil.apk rather
        // than by its full path.
        assertTrue(records.getExclusions().contains(new AVPolicyAction("evil.apk", 100, 100)));

        AvInfectionCmd server = records.getByGuid("server");
        server.isSynced = true;
        server.isProcessed = true;
        // Once "server" is updated as synced and processed, nothing is pending and "found" is the
        // only unsynced record left.
        records.update(server);
        assertTrue(records.getPendingCmds().isEmpty());
        assertEquals("found", records.getUnSyncedCmds().get(0).infectionGuid);
    }

    private static DomainReportInfo report(String domain, String threatType) {
        DomainReportInfo info = new DomainReportInfo();
        info.domain = domain;
        info.threatType = threatType;
        info.isInfected = true;
        return info;
    }

    private static DlgModel blocked(String domain, long timestamp) {
        DlgModel model = new DlgModel();
        model.domain = domain;
        model.threatType = "Malware";
        model.timestamp = new Date(timestamp);
        return model;
    }

    private static AvInfectionCmd infection(String guid, String path, int fileType, int resolution,
                                            boolean processed, boolean synced) {
        AvInfectionCmd cmd = new AvInfectionCmd();
        cmd.infectionGuid = guid;
        cmd.filePath = path;
        cmd.fileType = fileType;
        // Only fileType 300 records get a process name; all others keep null.
        cmd.processName = fileType == 300 ? "Bad App" : null;
        cmd.name = "Test.Threat";
        cmd.resolution = resolution;
        cmd.isProcessed = processed;
        cmd.isSynced = synced;
        // Resolution 900 records get the current time and all others one second earlier, which
        // fixes the order that getAllInfectionModels returns.
        cmd.timestamp = new Date(System.currentTimeMillis() - (resolution == 900 ? 0 : 1000));
        return cmd;
    }
}
