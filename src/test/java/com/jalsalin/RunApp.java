/*
 * Launches the manifest's launcher activity under Robolectric and follows the chain of screens it
 * starts, printing each one's class name and visible texts. Each step builds the activity named by
 * the previous screen's next started intent, stopping when a screen starts none or after ten
 * screens.
 */
package com.jalsalin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the app in its host. Robolectric creates the application and the
 * manifest's launcher activity, against the server stand-in on this machine, and this prints each
 * screen the app shows (the activity and the texts on it). Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestBase {

    @Test
    public void run() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package manager finds no launcher intent when the manifest declares no launcher
        // activity, so there is nothing to start.
        if (launch == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        Intent next = launch;
        // The cap of ten stops two screens that keep starting each other from looping forever.
        for (int screens = 0; next != null && screens < 10; screens++) {
            ActivityController<? extends Activity> controller = start(next);
            Activity activity = controller.get();
            idle();
            print(activity);
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> start(Intent intent) {
        try {
            // Class.forName yields Class<?>, hence the unchecked cast. A component naming a class
            // that is not on the classpath fails the run.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside it are not
        // printed even when their own views are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
