package com.bravorix.PasswordManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import productserver.ProductServer;

/**
 * Base of the tests: the app as the phone runs it, the stand-in product server (newer version 2)
 * with the settings pointing at it, and the steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PASSWORD = "master1";
    static final File FEEDBACK = new File(System.getProperty("java.io.tmpdir"), "pm-feedback.txt");

    static {
        // Only one server is started per JVM; properties already set, for example by AppStart, are
        // kept.
        if (System.getProperty("pm.signUrl") == null) {
            try {
                ProductServer server = new ProductServer(0, 2, "2.0", "http://127.0.0.1/PasswordManager.apk", FEEDBACK).start();
                System.setProperty("pm.signUrl", server.signUrl());
                System.setProperty("pm.feedbackUrl", server.feedbackUrl());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void setUpApp() {
        // Background tasks run at once; their results reach the UI thread on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is static, so without the reset a value from one test would carry into the next.
        PmApplication.patternCode = "";
        // Marks the three guides as seen so their overlays do not cover the screens.
        // guidesShowStepByStepOnce clears these flags again.
        app().getSharedPreferences("com.bravorix.PasswordManager", 0).edit()
                .putBoolean("Home_Guide_Showed", true).putBoolean("Box_Guide_Showed", true)
                .putBoolean("Pwd_Guide_Showed", true).commit();
    }

    static PmApplication app() {
        return (PmApplication) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, as a launch on the
        // phone would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Builds the activity that the app started last, as the phone would. */
    static Activity next() throws Exception {
        // If nothing was started, intent is null and the launch below fails.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static Intent nextIntent() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void idle() {
        // Runs the main-looper tasks posted so far, including the results of the AsyncTasks run
        // inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // Idles first so a toast posted from a task result has been shown.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return app().getString(id);
    }

    static int count(String sql) {
        Cursor c = app().dbHelper.query(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Login with the master password on the password screen. */
    static LoginActivity login() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.pwdEdittext, PASSWORD);
        login.onLoginOk(null);
        idle();
        return login;
    }

    /** First run: the launcher sends to the set-password screen, where the master password is set. */
    static Activity firstRun() throws Exception {
        // No master password is stored yet, so LoginActivity starts PasswordActivity.
        launch(LoginActivity.class);
        PasswordActivity setPassword = (PasswordActivity) next();
        type(setPassword, R.id.pwdEditText, PASSWORD);
        type(setPassword, R.id.repeatPwdEditText, PASSWORD);
        setPassword.onPasswordSet(null);
        return setPassword;
    }
}
