/*
 * Tests of adding a password entry from the home screen. They check the encrypted row with its
 * group, key id and location, the validation toasts, the generator dialog and the group picker.
 * openHome simulates a GPS fix before the first run, so saved entries carry a location. entry()
 * opens a new PwdActivity from home and types its four fields, and the tests then save it or open
 * one of its dialogs.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PwdTest extends AppTest {
    private HomeActivity home;

    @Before
    public void openHome() throws Exception {
        // These coordinates are the lat and lng that the add test expects to find in the saved
        // row.
        Location l = new Location("gps");
        l.setLatitude(30.5);
        l.setLongitude(120.25);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        firstRun();
        app().appStart = false;
        home = (HomeActivity) next();
    }

    private PwdActivity entry(String flag, String group, String pwd, String repeat) throws Exception {
        home.onHomeAdd(null);
        PwdActivity p = (PwdActivity) next();
        type(p, R.id.flagEditText, flag);
        type(p, R.id.groupEditText, group);
        type(p, R.id.pwdEditText, pwd);
        type(p, R.id.repeatPwdEditText, repeat);
        return p;
    }

    private static String text(PwdActivity p, int id) {
        return ((EditText) p.findViewById(id)).getText().toString();
    }

    /**
     * The test fails at once if the query returns no rows, so callers can read columns straight
     * away.
     */
    private static Cursor row(String sql) {
        Cursor c = app().dbHelper.query(sql);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void addSavesEncryptedEntryWithLocation() throws Exception {
        PwdActivity p = entry("mail", "work", "secret1", "secret1");
        p.onOk(null);
        assertTrue(p.isFinishing());
        assertEquals(1, count("select * from pl"));
        Cursor c = row("select name,tag,cid,chartype,code,lat,lng from pl");
        assertEquals("mail", c.getString(0));
        assertEquals("work", c.getString(1));
        assertEquals(app().cid, c.getInt(2));
        // A typed password stores chartype -1, while a generated one stores the CharSet ordinal
        // and its length.
        assertEquals(-1, c.getInt(3));
        // The code column holds the password encrypted with the master password held in
        // app().code.
        assertEquals("secret1", AESUtils.decrypt(app().code, c.getString(4)));
        assertEquals(30.5, c.getDouble(5), 1e-9);
        assertEquals(120.25, c.getDouble(6), 1e-9);
    }

    @Test
    public void addMistakes() throws Exception {
        PwdActivity p = entry("mail", "work", "", "");
        p.onOk(null);
        assertEquals(string(R.string.pwd_is_invalid), toast());
        type(p, R.id.pwdEditText, "secret1");
        type(p, R.id.repeatPwdEditText, "secret2");
        p.onOk(null);
        assertEquals(string(R.string.pwd_is_differ), toast());
        assertEquals(0, count("select * from pl"));
    }

    @Test
    public void generateFillsBothFieldsAndSavesCharsetAndLength() throws Exception {
        PwdActivity p = entry("mail", "work", "", "");
        p.onPwdGeneratePwdClick(null);
        GeneratePwd d = (GeneratePwd) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.numberRadioButton).performClick();
        ((EditText) d.findViewById(R.id.lengthTextEdit)).setText("");
        d.findViewById(R.id.ok).performClick();
        assertEquals(string(R.string.generator_failed), toast());
        ((EditText) d.findViewById(R.id.lengthTextEdit)).setText("12");
        d.findViewById(R.id.ok).performClick();
        // The expected password is recomputed from the flag "mail" encrypted with the master
        // password and formatted to 12 digits. This works because generation depends only on the
        // flag, the master password, the char set and the length.
        String pwd = GeneralUtils.format(AESUtils.encrypt(PASSWORD, "mail"), CharSet.Numbers, 12);
        assertTrue(pwd.matches("\\d{12}"));
        assertEquals(pwd, text(p, R.id.pwdEditText));
        assertEquals(pwd, text(p, R.id.repeatPwdEditText));
        p.onOk(null);
        Cursor c = row("select chartype,len,code from pl");
        assertEquals(CharSet.Numbers.ordinal(), c.getInt(0));
        assertEquals(12, c.getInt(1));
        assertEquals(pwd, AESUtils.decrypt(PASSWORD, c.getString(2)));
    }

    @Test
    public void generateWithEmptyFlag() throws Exception {
        // Generating needs a flag: with it empty, only a toast is shown and no dialog opens.
        entry("", "", "", "").onPwdGeneratePwdClick(null);
        assertEquals(string(R.string.flag_is_empty), toast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void groupPickerListsUsedTagsAndFillsGroup() throws Exception {
        entry("mail", "work", "a", "a").onOk(null);
        entry("bank", "money", "b", "b").onOk(null);
        PwdActivity p = entry("shop", "", "c", "c");
        p.onPwdGroupPicker(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        // The list starts with the default group, followed by the tags already used, in sorted
        // order ("money" before "work"). The current entry's empty group is not included. Clicking
        // index 2 fills in "work".
        String[] want = {string(R.string.default_group), "money", "work"};
        assertEquals(want.length, items.getCount());
        for (int i = 0; i < want.length; i++) assertEquals(want[i], items.getItem(i).toString());
        shadowOf(d).clickOnItem(2);
        assertEquals("work", text(p, R.id.groupEditText));
    }
}
