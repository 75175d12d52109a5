/*
 * Robolectric tests of launch and licence activation driven through the real activities. launch()
 * fires the package's launcher intent at StartActivity and catches the activity it starts next;
 * openActivation builds that ActivateLicenseActivity and idles the main looper so its first screen
 * settles. Tests move through the navigation graph with click and back, which idle the looper
 * after each action, then read the current destination from the NavController and texts from
 * views. A CoreServiceStandIn on a temporary folder answers the activation requests; it is started
 * before the app in setUp and stopped in tearDown.
 */
package com.solmeto.thormobile.ui;

import static com.solmeto.thormobile.AppTestSupport.startApp;
import static com.solmeto.thormobile.AppTestSupport.startCoreService;
import static com.solmeto.thormobile.AppTestSupport.storeLicense;
import static com.solmeto.thormobile.AppTestSupport.waitFor;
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

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * Launch and activation as a user meets them: StartActivity from the launcher intent, then the
 * activation screens against the core service stand-in, which refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CoreServiceStandIn mCoreService;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The core service is started before startApp.
        mCoreService = startCoreService(mFolder.newFolder("core"));
        mApp = startApp();
    }

    @After
    public void tearDown() {
        mCoreService.stop();
    }

    @Test
    public void withoutLicenceLaunchShowsWelcomeAndNextLeadsToChoice() {
        // Null means no link data on the launch intent.
        ActivateLicenseActivity activity = openActivation(null);
        assertEquals(R.id.welcomeFragment, destination(activity));
        assertEquals(mApp.getString(R.string.textView_welcome), text(activity, R.id.textViewWelcome));

        click(activity, R.id.buttonNext);
        assertEquals(R.id.activateFragment, destination(activity));
        assertEquals(mApp.getString(R.string.button_haveKey), text(activity, R.id.buttonKey));
    }

    @Test
    public void withLicenceLaunchOpensMain() {
        // With a licence stored, StartActivity starts MainActivity instead of the activation flow.
        storeLicense(300, TimeUnit.DAYS.toMillis(30));

        assertEquals(MainActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void keyScreenShowsEmptyKeyAndRefusalTexts() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonKey);
        assertEquals(R.id.activateKeyFragment, destination(activity));

        // With the key field still empty, the click shows the cannot-activate text as soon as the
        // looper is idled.
        click(activity, R.id.buttonActivateKey);
        assertEquals(mApp.getString(R.string.errorMessage_cannotActivate), text(activity, R.id.textViewKeyInfo));

        ((EditText) activity.findViewById(R.id.editTextKey)).setText("KEY-0001");
        Button activate = activity.findViewById(R.id.buttonActivateKey);
        activate.performClick();
        // The button stays disabled while the request runs and is enabled again once the answer is
        // shown.
        assertFalse(activate.isEnabled());
        // The stand-in answers ErrorCode 101 (LicenseInvalid).
        String invalidKey = mApp.getString(R.string.errorMessage_invalidKey);
        waitFor(() -> invalidKey.equals(text(activity, R.id.textViewKeyInfo)));
        assertTrue(activate.isEnabled());
        assertEquals(R.id.activateKeyFragment, destination(activity));
    }

    /** A key screen left while its request runs gets no answer; the next one shows its own. */
    @Test
    public void keyScreenLeftWhileActivatingGetsNoAnswer() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonKey);
        // Keeps the first key screen's info view and its text, so the test can check that the late
        // answer never lands there.
        TextView leftInfo = activity.findViewById(R.id.textViewKeyInfo);
        String shown = leftInfo.getText().toString();
        ((EditText) activity.findViewById(R.id.editTextKey)).setText("KEY-0001");
        activity.findViewById(R.id.buttonActivateKey).performClick();
        // Leaves the key screen before its answer arrives.
        back(activity);

        // A new key screen with its own views; only it should show the invalid-key text.
        click(activity, R.id.buttonKey);
        ((EditText) activity.findViewById(R.id.editTextKey)).setText("KEY-0001");
        activity.findViewById(R.id.buttonActivateKey).performClick();
        String invalidKey = mApp.getString(R.string.errorMessage_invalidKey);
        waitFor(() -> invalidKey.equals(text(activity, R.id.textViewKeyInfo)));
        assertEquals(shown, leftInfo.getText().toString());
    }

    @Test
    public void trialScreenShowsEmptyEmailAndRefusalTexts() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonTrial);
        assertEquals(R.id.activateTrialFragment, destination(activity));

        // Empty email gives the same cannot-activate text, shown as soon as the looper is idled.
        click(activity, R.id.buttonActivateTrial);
        assertEquals(mApp.getString(R.string.errorMessage_cannotActivate), text(activity, R.id.textViewEmailInfo));

        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("user@example.com");
        click(activity, R.id.buttonActivateTrial);
        // The stand-in answers ErrorCode 401 (TrialLicensePCUsed) for trials.
        String trialUsed = mApp.getString(R.string.errorMessage_trialLimitExceeded);
        waitFor(() -> trialUsed.equals(text(activity, R.id.textViewEmailInfo)));
        // The button is usable again after the refusal.
        assertTrue(activity.findViewById(R.id.buttonActivateTrial).isEnabled());
    }

    @Test
    public void launchUriKeyOpensPrefilledKeyScreen() {
        // The key query parameter of the launch link is carried into the activation screens.
        ActivateLicenseActivity activity = openActivation(Uri.parse("https://www.example.com/activate?key=KEY-0002"));
        // With a key in the link, Next goes straight to the key screen, skipping the choice
        // screen.
        click(activity, R.id.buttonNext);
        assertEquals(R.id.activateKeyFragment, destination(activity));
        assertEquals("KEY-0002", text(activity, R.id.editTextKey));
        // Trial and purchase are hidden but still take up their space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonTrial).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPurchaseLicense).getVisibility());
    }

    @Test
    public void backFromKeyAndTrialReturnsToChoice() {
        ActivateLicenseActivity activity = openActivation(null);
        click(activity, R.id.buttonNext);
        click(activity, R.id.buttonKey);
        // The trial button is also on the key screen and leads to the trial screen.
        click(activity, R.id.buttonTrial);
        assertEquals(R.id.activateTrialFragment, destination(activity));
        // Back returns to the choice screen, not to the key screen the trial screen was opened
        // from.
        back(activity);
        assertEquals(R.id.activateFragment, destination(activity));

        click(activity, R.id.buttonKey);
        back(activity);
        assertEquals(R.id.activateFragment, destination(activity));
        // Going back never closes the activity while a choice screen is left on the back stack.
        assertFalse(activity.isFinishing());
    }

    /** Launches StartActivity as the launcher does and returns the activity it starts. */
    private Intent launch(Uri data) {
        // The launcher intent as the package manager resolves it from the manifest.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Confirms StartActivity is the launcher entry, so the test starts where a user would.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        // Set before building so StartActivity sees the link data on its intent.
        launcher.setData(data);
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        Intent[] next = new Intent[1];
        // StartActivity may start the next activity after setup returns, so the test polls; the
        // array lets the lambda hand the intent back.
        waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return next[0];
    }

    private ActivateLicenseActivity openActivation(Uri data) {
        Intent next = launch(data);
        assertEquals(ActivateLicenseActivity.class.getName(), next.getComponent().getClassName());
        // Built from the very intent StartActivity sent, so any extras or data it passed reach the
        // activity.
        ActivateLicenseActivity activity = Robolectric.buildActivity(ActivateLicenseActivity.class, next).setup().get();
        // Idled so the navigation host has shown its first destination before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int destination(ActivateLicenseActivity activity) {
        // Id of the destination the activation nav host shows now.
        return Navigation.findNavController(activity, R.id.navHostFragmentActivate).getCurrentDestination().getId();
    }

    private static String text(ActivateLicenseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ActivateLicenseActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the navigation and UI updates the click posted, so the next check sees their
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ActivateLicenseActivity activity) {
        activity.onBackPressed();
        // As for click, the idle finishes the pop before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
