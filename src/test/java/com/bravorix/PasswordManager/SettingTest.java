/*
 * Tests of settings items that reach outside the app: backup to external storage, the registration
 * gate before restore, the update dialog, the help page, the coming-soon item and feedback
 * posting. await polls up to 100 times, 100 ms apart (about 10 s), and runs idle between checks so
 * asynchronous results can arrive. restoreNotice confirms the registration-required alert.
 * updateDialog waits for a new alert and checks its title, message and buttons.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

public class SettingTest extends AppTest {

    static void await(BooleanSupplier done) throws Exception {
        // await returns without failing once the time runs out, so each caller asserts on its own
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    static void restoreNotice() {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.register_required), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog updateDialog(Dialog old) throws Exception {
        // The latest alert dialog can still be the earlier one, so the wait compares it by
        // identity with the previous dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(old, d);
        assertEquals(string(R.string.update_app_title), shadowOf(d).getTitle().toString());
        assertEquals(string(R.string.update_app_message), shadowOf(d).getMessage().toString());
        assertEquals(string(R.string.update_skip), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(string(R.string.update_download), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return d;
    }

    @Test
    public void backupToExternalStorageRekeyedByMasterPassword() throws Exception {
        // The mounted state lets the backup be written to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        firstRun();
        launch(SettingActivity.class).onSettingBackup(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyEditText)).setText("wrong");
        dialog.findViewById(R.id.doGet).performClick();
        assertEquals(string(R.string.wrong_password), toast());
        ((EditText) dialog.findViewById(R.id.keyEditText)).setText(PASSWORD);
        dialog.findViewById(R.id.doGet).performClick();
        File backup = new File(Environment.getExternalStorageDirectory(), "pmm/data.backup");
        // The external file is opened read-only. Its auth code is the master password encrypted
        // with itself, and its key row decrypts with the master password, so the copy is rekeyed
        // by the master password.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select a.code, s.code from auth a, sp s", null);
        assertTrue(c.moveToNext());
        assertEquals(AESUtils.encrypt(PASSWORD, PASSWORD), c.getString(0));
        assertEquals(PASSWORD, AESUtils.decrypt(PASSWORD, c.getString(1)));
        db.close();
    }

    @Test
    public void restoreFromFirstRunNeedsRegistration() throws Exception {
        // With no first run, restoring from the set-password screen first shows the registration
        // notice and then the register dialog.
        launch(LoginActivity.class);
        ((PasswordActivity) next()).onPasswordRestore(null);
        restoreNotice();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterDialog);
    }

    @Test
    public void registrationRefusedThenPaymentFails() throws Exception {
        launch(SettingActivity.class).onSettingRestore(null);
        restoreNotice();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The register dialog shows the device id in hex, and a wrong activation code is refused
        // with a toast.
        assertEquals(GeneralUtils.getDeviceIdHex(),
                ((EditText) dialog.findViewById(R.id.register_deviceIdEditText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.register_activateCodeEditText)).setText("wrong");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(string(R.string.register_fail), toast());
        dialog.findViewById(R.id.register).performClick();
        // The register button leads to a payment attempt that reports its result later, so the
        // test waits for that toast text. Afterwards, no ActivateCode is stored in the shared
        // preferences.
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(app().getSharedPreferences("com.bravorix.PasswordManager", 0).contains("ActivateCode"));
    }

    @Test
    public void updateOfferedAtFirstHomeAndFromSettings() throws Exception {
        firstRun();
        // next() takes the home screen, and the first home shows the update dialog. The settings
        // item then opens a second, distinct dialog, and Download starts an ACTION_VIEW intent for
        // the package.
        next();
        AlertDialog atHome = updateDialog(null);
        launch(SettingActivity.class).onSettingUpdate(null);
        updateDialog(atHome).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/PasswordManager.apk", view.getDataString());
    }

    @Test
    public void helpShowsHelpPage() throws Exception {
        launch(SettingActivity.class).onSettingHelp(null);
        WebView web = next().findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void comingSoonItem() {
        launch(SettingActivity.class).onSettingFuture(null);
        assertEquals(string(R.string.on_future), toast());
    }

    @Test
    public void feedbackPostsEveryFieldOrAsksForDescription() throws Exception {
        // A nanoTime suffix makes the name unique, so the match below finds only this run's line.
        String name = "Ann" + System.nanoTime();
        String server = System.getProperty("pm.feedbackUrl");
        // The feedback URL points at port 1 only while the first activity is created. Sending from
        // it then fails, which shows the address is read at launch.
        System.setProperty("pm.feedbackUrl", "http://127.0.0.1:1/pm/feedback.ashx");
        FeedbackActivity down = launch(FeedbackActivity.class);
        System.setProperty("pm.feedbackUrl", server);
        type(down, R.id.inputDesc, "Too slow");
        down.findViewById(R.id.btnCreateProduct).performClick();
        assertEquals(string(R.string.op_failed), toast());
        assertFalse(down.isFinishing());
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        type(feedback, R.id.inputName, name);
        type(feedback, R.id.inputEmail, "ann@x.org");
        feedback.findViewById(R.id.btnCreateProduct).performClick();
        // A missing description is reported in an alert, not a toast.
        assertEquals(string(R.string.feedback_is_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(feedback, R.id.inputDesc, "Too slow");
        feedback.findViewById(R.id.btnCreateProduct).performClick();
        assertEquals(string(R.string.feedback_succeed), toast());
        // The last line of the feedback file holds the form body, with the fields in a fixed
        // order, '@' percent-encoded and the space sent as '+'.
        List<String> lines = Files.readAllLines(FEEDBACK.toPath());
        assertTrue(lines.get(lines.size() - 1)
                .matches("password=[^&]+&product=pm&name=" + name + "&email=ann%40x\\.org&description=Too\\+slow"));
    }
}
