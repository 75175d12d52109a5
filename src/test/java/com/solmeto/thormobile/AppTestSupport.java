package com.solmeto.thormobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.handlers.db.LocalStorageHandler;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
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
        if (FirebaseApp.getApps(app).isEmpty()) {
            // What FirebaseInitProvider does on a device.
            FirebaseApp.initializeApp(app);
        }
        clear(Provider.class, "INSTANCE");
        clear(Provider.class, "appContext");
        clear(MainDatabase.class, "INSTANCE");
        clear(LocalStorageDatabase.class, "INSTANCE");
        clear(CoreServiceRequestQueue.class, "INSTANCE");
        Provider.injectAppContext(app);
        return app;
    }

    /** Stores a licence in the app's local storage, as a past activation would have left it. */
    public static LicenseInfo storeLicense(int type, long validForMillis) {
        LicenseInfo licence = new LicenseInfo();
        licence.type = type;
        licence.key = "KEY-0001";
        licence.email = "user@example.com";
        licence.expirationDate = new Date(System.currentTimeMillis() + validForMillis);
        Application app = RuntimeEnvironment.getApplication();
        new LocalStorageHandler(LocalStorageDatabase.getDatabase(app).localStorageDao())
                .saveObject("LicenseInfo", licence, LicenseInfo.class);
        return licence;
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

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
