/*
 * Robolectric tests of the gesture lock. They cover setting a pattern from the settings screen,
 * logging in with it, changing it, and falling back to the password screen. They also check that
 * ten wrong patterns wipe every table and the backup file, and that a login with no key row offers
 * a restore. The draw helper turns cell indices into touch sequences on the pattern view, so each
 * test can drive PatternActivity directly. Results are read from toasts, table counts, the next
 * started activity and isFinishing.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.bravorix.PasswordManager.helper.BackupHelper;
import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.pattern.PatternActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class LockTest extends AppTest {

    /** Draws the pattern through the given cells (row * 3 + column) with down/move/up touches. */
    static void draw(Activity a, int... cells) {
        View v = a.findViewById(R.id.patternView);
        // An activity under Robolectric may not have been laid out yet. A zero width would put
        // every touch at the origin, so the view is forced to 300x300, which makes each cell 100
        // px square.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 300, 300);
        }
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE on each later cell,
        // then an extra pass that lifts on the last cell. For 0,3,6 that gives DOWN@0, MOVE@3,
        // MOVE@6, UP@6.
        for (int i = 0; i <= cells.length; i++) {
            // Math.min keeps the extra final pass on the last cell.
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each touch hits the centre of its cell, at column c % 3 and row c / 3. For example,
            // cell 5 in 300 px gives x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150. Passing i as the
            // event time keeps the events in order.
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, action,
                    (c % 3 + 0.5f) * v.getWidth() / 3, (c / 3 + 0.5f) * v.getHeight() / 3, 0));
        }
    }

    @Test
    public void tenthWrongPatternWipesTablesAndBackup() throws Exception {
        firstRun();
        nextIntent();
        app().setDestroyIfFailed(true);
        // The stored pattern 0-1-2 ensures the drawn 0-3-6 is wrong every time, and the destroy
        // flag makes the failures able to wipe data.
        app().setPatternCode("0-1-2");
        // A backup is made first so the test can prove the wipe also deletes the backup file.
        new BackupHelper(app(), null).execute("backupDatabase");
        File backup = new File(app().getApplicationInfo().dataDir, "backup/db.backup");
        assertTrue(backup.exists());
        PatternActivity pattern = launch(PatternActivity.class);
        // Nine wrong attempts must leave the sp row in place and the activity open. Only the tenth
        // attempt triggers the wipe.
        for (int i = 0; i < 9; i++) draw(pattern, 0, 3, 6);
        assertEquals(1, count("select * from sp"));
        assertFalse(pattern.isFinishing());
        draw(pattern, 0, 3, 6);
        idle();
        for (String t : new String[]{"pa", "ph", "pl", "sp", "auth", "setting"})
            assertEquals(t, 0, count("select * from " + t));
        assertFalse(backup.exists());
        assertTrue(pattern.isFinishing());
    }

    @Test
    public void patternIsSetUsedAtLoginAndEdited() throws Exception {
        firstRun();
        nextIntent();
        SettingActivity settings = launch(SettingActivity.class);
        ((Switch) settings.findViewById(R.id.gestureSwitch)).performClick();
        // Turning the switch on opens the pattern screen. A second draw that differs from the
        // first is rejected, and the next two matching draws save the pattern.
        Activity create = next();
        draw(create, 0, 1, 2);
        draw(create, 0, 4, 8);
        assertEquals(string(R.string.pwd_is_differ), toast());
        draw(create, 0, 1, 2);
        draw(create, 0, 1, 2);
        // The pattern is kept as the cell indices joined by hyphens, both in the static field and
        // in the setting table.
        assertEquals("0-1-2", PmApplication.patternCode);
        assertEquals(1, count("select * from setting where name='pattern' and val='0-1-2'"));
        assertTrue(create.isFinishing());

        launch(LoginActivity.class);
        // With a pattern set, LoginActivity hands over to PatternActivity instead of asking for
        // the password.
        Activity login = next();
        assertEquals(PatternActivity.class, login.getClass());
        draw(login, 2, 5, 8);
        assertEquals(string(R.string.wrong_password), toast());
        assertEquals(1, app().failTimes);
        draw(login, 0, 1, 2);
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());

        // To edit, the current pattern must be drawn first, and then the new one twice.
        settings.onSettingPattern(null);
        Activity edit = next();
        draw(edit, 0, 1, 2);
        draw(edit, 6, 7, 8);
        draw(edit, 6, 7, 8);
        assertEquals(1, count("select * from setting where name='pattern' and val='6-7-8'"));

        ((PatternActivity) launch(PatternActivity.class)).onPatternLoginWithPassword(null);
        assertNotNull(next().findViewById(R.id.pwdEdittext));
    }

    @Test
    public void loginWithoutKeySetRestoresBackup() throws Exception {
        firstRun();
        nextIntent();
        // Clearing the in-memory key makes login load it from the database. The first login also
        // writes a backup. Truncating sp then makes the second login find no key, so it offers to
        // restore.
        app().code = "";
        login();
        nextIntent();
        app().dbHelper.truncate("sp");
        login();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.restore_from_backup), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.restore_succeed_restart_app), toast());
        // A fresh DBHelper reads the restored file and finds the key row again.
        assertEquals(1, new DBHelper(app()).queryAll("sp").getCount());
    }
}
