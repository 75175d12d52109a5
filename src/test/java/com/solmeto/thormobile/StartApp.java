/*
 * Drives one launch through two activities. The launcher activity is built from the manifest's
 * intent. The activity it starts is caught by the shadow application, then built and shown by
 * hand, and its views are read afterwards. The core service address reaches the app only through
 * the coreservice.url system property, which must be set before AppTestSupport.startApp rebuilds
 * the Provider. Results go to standard output, plus a PNG under target when native graphics work.
 */
package com.solmeto.thormobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.solmeto.thormobile.stubs.CoreServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: {@code mvn -B test -Dtest=StartApp}. It starts the core
 * service stand-in, points the app at it, launches StartActivity through the manifest's launcher
 * intent and prints the activity and screen it reached with their visible texts. With
 * {@code -Dlicensed=true} a licence is stored first, as a past activation would have left it.
 * Not a test: its name keeps it out of the plain {@code mvn test} run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A fresh folder each run, so records from earlier runs never mix into what
        // CoreServiceStandIn writes.
        File data = Files.createTempDirectory("coreservice").toFile();
        CoreServiceStandIn coreService = CoreServiceStandIn.start(data);
        System.setProperty("coreservice.url", coreService.url());
        System.out.println("Core service stand-in: " + coreService.url() + " (data folder " + data + ")");
        // The finally block stops CoreServiceStandIn and drops Firebase even when startup or an
        // assertion throws.
        try {
            Application app = AppTestSupport.startApp();
            // Boolean.getBoolean is true only when the system property "licensed" equals "true",
            // ignoring case.
            if (Boolean.getBoolean("licensed")) {
                // Stored after startApp has closed the previous databases, and before the launcher
                // runs, so the first screen reads it. It stays valid for 30 days from now.
                AppTestSupport.storeLicense(300, TimeUnit.DAYS.toMillis(30));
            }

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(classOf(launcher), launcher).setup();
            // A one-element array, so the lambda below can hand the started intent out.
            Intent[] next = new Intent[1];
            // getNextStartedActivity removes the intent it returns. The loop runs the main looper
            // until the launcher activity has asked for its successor, or fails after 20 s.
            AppTestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            // Robolectric records the start but does not perform it, so the next activity is built
            // from that intent. visible() attaches its window, so views are laid out and report
            // their visibility.
            Activity activity = Robolectric.buildActivity(classOf(next[0]), next[0]).setup().visible().get();
            // Runs posted work, such as fragment transactions, before anything is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Reached activity: " + activity.getClass().getSimpleName());
            System.out.println("Screen: " + screenOf(activity));
            System.out.println("Visible texts:");
            printTexts(activity.getWindow().getDecorView());
            saveScreenshot(activity);
        } finally {
            coreService.stop();
            FirebaseApp.clearInstancesForTest();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent; the class is loaded by the component's name from the test
        // classpath.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Names the visible fragments one level under each top-level fragment, i.e. the screens inside
     * a NavHostFragment, for example "MainVigilanceFragment". Returns "-" when the activity cannot
     * hold support fragments.
     */
    private static String screenOf(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return "-";
        }
        StringBuilder screen = new StringBuilder();
        for (Fragment host : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    screen.append(fragment.getClass().getSimpleName()).append(' ');
                }
            }
        }
        // Drops the trailing space; the result is empty when no child is visible.
        return screen.toString().trim();
    }

    /**
     * Depth first. A view that is not VISIBLE hides its whole subtree, and each text is printed on
     * one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // createBitmap throws for a zero width or height, which the catch below reports.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The timestamp keeps runs from overwriting each other. The path is relative to the
            // working directory.
            File file = new File("target", "start-" + new Date().getTime() + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } catch (Throwable e) {
            // Catching Throwable keeps a missing native graphics library from failing the run.
            System.out.println("No screenshot (Robolectric's native graphics did not run here): " + e);
        }
    }
}
