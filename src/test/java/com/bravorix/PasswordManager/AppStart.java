/*
 * Starts a local product server that reports version 1 and points the pm.signUrl and
 * pm.feedbackUrl system properties at it. It follows the chain of activities the app starts from
 * its launch intent. It then dumps every visible text, or its hint, of the last screen to standard
 * output, and stops the server.
 */
package com.bravorix.PasswordManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import productserver.ProductServer;

/**
 * The start (README): does what the phone does. It launches the manifest's launcher activity,
 * builds each activity that it starts in turn, and prints the screen that then shows. The
 * stand-in product server runs and the settings point at it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ProductServer server = new ProductServer(0, 1, "1.0", "http://127.0.0.1/PasswordManager.apk", null).start();
        // The properties are set before any activity is built, so the app sees the server's
        // addresses from its first screen on.
        System.setProperty("pm.signUrl", server.signUrl());
        System.setProperty("pm.feedbackUrl", server.feedbackUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass builds the activity through create, start and resume, then takes the next
        // intent it started; the loop ends when an activity starts nothing, and that one is
        // printed.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field prints its hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        // Children are visited depth-first in layout order, which is the order the lines print.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
