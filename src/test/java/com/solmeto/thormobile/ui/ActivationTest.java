package com.solmeto.thormobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.firebase.FirebaseApp;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.database.db.LocalStorageDatabase;
import com.solmeto.thormobile.database.db.MainDatabase;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Launch and activation as a user meets them: StartActivity from the launcher intent, then the
 * activation screens against the core service stand-in, which refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static File sDataDir;
    private static CoreServiceStandIn sCoreService;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCoreService() throws Exception {
        // Before the app is built: its clients read coreservice.url when Provider creates them.
        sDataDir = Files.createTempDirectory("coreservice").toFile();
        sCoreService = CoreServiceStandIn.start(sDataDir);
        System.setProperty("coreservice.url", sCoreService.url());
    }

    @AfterClass
    public static void stopCoreService() throws Exception {
        sCoreService.stop();
        System.clearProperty("coreservice.url");
        try (Stream<Path> files = Files.walk(sDataDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The host's part that FirebaseInitProvider does on a device.
        FirebaseApp.initializeApp(mApp);
        // Provider and the Room databases are static and outlive a test in the sandbox; one kept
        // from an earlier test class is built again for this app.
        Field context = Provider.class.getDeclaredField("appContext");
        context.setAccessible(true);
        if (context.get(null) != mApp) {
            resetSingletons();
            Provider.injectAppContext(mApp);
        }
    }

    @After
    public void tearDown() throws Exception {
        resetSingletons();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void withoutLicenceLaunchShowsWelcomeAndNextLeadsToChoice() {
        ActivateLicenseActivity activity = openActivation(null);
        assertEquals(R.id.welcomeFragment, destination(activity));
        assertEquals(mApp.getString(R.string.textView_welcome), text(activity, R.id.textViewWelcome));

        click(activity, R.id.buttonNext);
        assertEquals(R.id.activateFragment, destination(activity));
        assertEquals(mApp.getString(R.string.button_haveKey), text(activity, R.id.buttonKey));
    }

    @Test
    public void withLicenceLaunchOpensMain() throws Exception {
        LicenseInfo licence = new LicenseInfo();
        licence.type = 300;
        licence.key = "KEY-0001";
        licence.email = "user@example.com";
        Field storage = Provider.class.getDeclaredField("mLocalStorageHandler");
        storage.setAccessible(true);
        ((ILocalStorageHandler) storage.get(Provider.getInstance()))
                .saveObject("LicenseInfo", licence, LicenseInfo.class);

        assertEquals(MainActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void keyScreenShowsEmptyKeyAndRefusalTexts() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonKey);
        assertEquals(R.id.activateKeyFragment, destination(activity));

        click(activity, R.id.buttonActivateKey);
        assertEquals(mApp.getString(R.string.errorMessage_cannotActivate), text(activity, R.id.textViewKeyInfo));

        ((EditText) activity.findViewById(R.id.editTextKey)).setText("KEY-0001");
        Button activate = activity.findViewById(R.id.buttonActivateKey);
        activate.performClick();
        assertFalse(activate.isEnabled());
        // The stand-in answers ErrorCode 101 (LicenseInvalid).
        String invalidKey = mApp.getString(R.string.errorMessage_invalidKey);
        waitFor(() -> invalidKey.equals(text(activity, R.id.textViewKeyInfo)));
        assertTrue(activate.isEnabled());
        assertEquals(R.id.activateKeyFragment, destination(activity));
    }

    @Test
    public void trialScreenShowsEmptyEmailAndRefusalTexts() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonTrial);
        assertEquals(R.id.activateTrialFragment, destination(activity));

        click(activity, R.id.buttonActivateTrial);
        assertEquals(mApp.getString(R.string.errorMessage_cannotActivate), text(activity, R.id.textViewEmailInfo));

        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("user@example.com");
        click(activity, R.id.buttonActivateTrial);
        // The stand-in answers ErrorCode 401 (TrialLicensePCUsed) for trials.
        String trialUsed = mApp.getString(R.string.errorMessage_trialLimitExceeded);
        waitFor(() -> trialUsed.equals(text(activity, R.id.textViewEmailInfo)));
        assertTrue(activity.findViewById(R.id.buttonActivateTrial).isEnabled());
    }

    @Test
    public void launchUriKeyOpensPrefilledKeyScreen() {
        ActivateLicenseActivity activity = openActivation(Uri.parse("https://www.example.com/activate?key=KEY-0002"));
        click(activity, R.id.buttonNext);
        assertEquals(R.id.activateKeyFragment, destination(activity));
        assertEquals("KEY-0002", text(activity, R.id.editTextKey));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonTrial).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPurchaseLicense).getVisibility());
    }

    @Test
    public void backFromKeyAndTrialReturnsToChoice() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonKey);
        click(activity, R.id.buttonTrial);
        assertEquals(R.id.activateTrialFragment, destination(activity));
        back(activity);
        assertEquals(R.id.activateFragment, destination(activity));

        click(activity, R.id.buttonKey);
        back(activity);
        assertEquals(R.id.activateFragment, destination(activity));
        assertFalse(activity.isFinishing());
    }

    /** Launches StartActivity as the launcher does and returns the activity it starts. */
    private Intent launch(Uri data) {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        launcher.setData(data);
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return next[0];
    }

    private ActivateLicenseActivity openActivation(Uri data) {
        Intent next = launch(data);
        assertEquals(ActivateLicenseActivity.class.getName(), next.getComponent().getClassName());
        ActivateLicenseActivity activity = Robolectric.buildActivity(ActivateLicenseActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int destination(ActivateLicenseActivity activity) {
        return Navigation.findNavController(activity, R.id.navHostFragmentActivate).getCurrentDestination().getId();
    }

    private static String text(ActivateLicenseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ActivateLicenseActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ActivateLicenseActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the paused main looper until the condition holds (Volley and Rx results arrive there). */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void resetSingletons() throws Exception {
        Field provider = Provider.class.getDeclaredField("INSTANCE");
        provider.setAccessible(true);
        provider.set(null, null);
        for (Class<?> dbClass : new Class<?>[]{MainDatabase.class, LocalStorageDatabase.class}) {
            Field field = dbClass.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            androidx.room.RoomDatabase db = (androidx.room.RoomDatabase) field.get(null);
            if (db != null) db.close();
            field.set(null, null);
        }
    }
}
