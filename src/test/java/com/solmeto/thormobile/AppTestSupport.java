package com.solmeto.thormobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.room.RoomDatabase;

import com.google.firebase.FirebaseApp;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app in a test. Robolectric keeps static fields for the whole
 * sandbox, so the Provider, the Room databases and the request queue that an earlier test built
 * are dropped and the Provider is built again for this test's application, with the settings
 * (coreservice.url, ...) in force now.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What FirebaseInitProvider does on a device, for this test's application.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        clear(Provider.class, "INSTANCE");
        clear(Provider.class, "appContext");
        // Tasks that an earlier start queued (ModulesHandler.loadLastScan, ...) may still be opening
        // the databases; they finish before the databases close.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.execute(queued::countDown);
        waitFor(() -> queued.getCount() == 0);
        closeAndClear(MainDatabase.class);
        closeAndClear(LocalStorageDatabase.class);
        clear(CoreServiceRequestQueue.class, "INSTANCE");
        Provider.injectAppContext(app);
        return app;
    }

    /** Starts the core service stand-in on the data folder and points the app's next start at it. */
    public static CoreServiceStandIn startCoreService(File data) throws Exception {
        CoreServiceStandIn coreService = CoreServiceStandIn.start(data);
        System.setProperty("coreservice.url", coreService.url());
        return coreService;
    }

    /** The app's own local storage, where the handlers keep the licence and the policy. */
    public static LocalStorageHandler localStorage() {
        return new LocalStorageHandler(LocalStorageDatabase.getDatabase(RuntimeEnvironment.getApplication()).localStorageDao());
    }

    /** Stores a licence in the app's local storage, as a past activation would have left it. */
    public static LicenseInfo storeLicense(int type, long validForMillis) {
        LicenseInfo licence = new LicenseInfo();
        licence.type = type;
        licence.key = "KEY-0001";
        licence.email = "user@example.com";
        licence.expirationDate = new Date(System.currentTimeMillis() + validForMillis);
        localStorage().saveObject("LicenseInfo", licence, LicenseInfo.class);
        return licence;
    }

    /** The non-blank lines of a file that the core service stand-in records in its data folder. */
    public static List<String> records(File data, String name) {
        File file = new File(data, name);
        List<String> lines = new ArrayList<>();
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The laid-out row of the activity's drawer list showing the given title, or null. */
    public static View drawerRow(Activity activity, int titleId) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView name = drawer.getChildAt(i).findViewById(R.id.textViewName);
            if (name != null && name.getText().toString().equals(activity.getString(titleId))) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    private static void closeAndClear(Class<? extends RoomDatabase> owner) throws Exception {
        Field field = owner.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        RoomDatabase database = (RoomDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
