/*
 * Tests of the settings screen: changing the master password and the three switches. The password
 * change rejects a wrong current password and an unchanged one, leaving a single sp row. A valid
 * change adds a second sp row, advances cid to 2, stores the new password encrypted with secCode
 * in auth, and re-encrypts existing entries. The switch test flips each switch, checks the stored
 * values, resets the in-memory fields and opens the screen again to see the stored state.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import org.junit.Test;

public class SettingSwitchTest extends AppTest {

    static Switch sw(Activity a, int id) {
        return (Switch) a.findViewById(id);
    }

    @Test
    public void changePasswordMakesNewKeyAndReencryptsTypedEntries() throws Exception {
        firstRun();
        nextIntent();
        // A typed entry is encrypted under the old password with the current cid, so the change
        // must re-encrypt it.
        app().dbHelper.execSql("insert into pl (name,cid,chartype,len,code,createtime,lng,lat) values ('a',"
                + app().cid + ",-1,0,'" + AESUtils.encrypt(PASSWORD, "secret") + "',0,0,0)");
        launch(SettingActivity.class).onSettingPassword(null);
        PasswordActivity change = (PasswordActivity) next();
        type(change, R.id.currentPwdEditText, "wrong");
        type(change, R.id.pwdEditText, "master2");
        type(change, R.id.repeatPwdEditText, "master2");
        change.onPasswordSet(null);
        assertEquals(string(R.string.wrong_password), toast());
        type(change, R.id.currentPwdEditText, PASSWORD);
        type(change, R.id.pwdEditText, PASSWORD);
        type(change, R.id.repeatPwdEditText, PASSWORD);
        change.onPasswordSet(null);
        // A new password equal to the current one is refused, and no new key row is added.
        assertEquals(string(R.string.password_must_be_different), toast());
        assertEquals(1, count("select * from sp"));

        type(change, R.id.pwdEditText, "master2");
        type(change, R.id.repeatPwdEditText, "master2");
        change.onPasswordSet(null);
        assertEquals(string(R.string.op_succeeded), toast());
        // The change adds a key row rather than replacing it: cid becomes 2 and sp holds two rows.
        assertEquals(2, app().cid);
        assertEquals(2, count("select * from sp"));
        assertEquals(1, count("select * from auth where code='" + AESUtils.encrypt(app().secCode, "master2") + "'"));
        android.database.Cursor c = app().dbHelper.query("select cid,code from pl");
        c.moveToNext();
        // The entry now refers to the new key id and decrypts with the new password.
        assertEquals(2, c.getInt(0));
        assertEquals("secret", AESUtils.decrypt("master2", c.getString(1)));
        c.close();
    }

    @Test
    public void switchesAreSavedAndShownAgain() throws Exception {
        firstRun();
        nextIntent();
        Activity settings = launch(SettingActivity.class);
        // Each click flips a switch. Stored values 1, 1 and 0 show that showPwdDirectly and
        // destroyIfFailed were off and autoBackup was on.
        sw(settings, R.id.showDirectlySwitch).performClick();
        sw(settings, R.id.destoryIfFailedSwitch).performClick();
        sw(settings, R.id.autoBackupSwitch).performClick();
        assertEquals(1, count("select * from setting where name='showPwdDirectly' and val=1"));
        assertEquals(1, count("select * from setting where name='destroyIfFailed' and val=1"));
        assertEquals(1, count("select * from setting where name='autoBackup' and val=0"));
        // as after a restart: defaults in memory, settings read from the table
        app().showPwdDirectly = false;
        app().destroyIfFailed = false;
        app().autoBackup = true;
        // With the helper cleared, the reopened screen can only get the switch states from the
        // table.
        app().dbHelper = null;
        settings = launch(SettingActivity.class);
        assertTrue(sw(settings, R.id.showDirectlySwitch).isChecked());
        assertTrue(sw(settings, R.id.destoryIfFailedSwitch).isChecked());
        assertFalse(sw(settings, R.id.autoBackupSwitch).isChecked());
    }
}
