/*
 * Tests of rules below the screens. They cover password formatting per char set, the AES round
 * trip, distances and the near rectangle, the distance comparator, settings that survive a reload,
 * and the wipe at the failure limit. They also cover resetting autoincrement on truncate, backup
 * command result codes and the pattern string round trip. Most tests call the helpers directly.
 * Some first run the app to get a populated database.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.bravorix.PasswordManager.helper.BackupHelper;
import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.LocationHelper;
import com.bravorix.PasswordManager.pattern.PatternView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class RulesTest extends AppTest {
    /**
     * These are the six tables that a wipe must empty.
     */
    private static final String[] TABLES = {"auth", "sp", "pl", "pa", "ph", "setting"};

    @Test
    public void formatKeepsCharSetAndLength() throws Exception {
        String src = AESUtils.encrypt("key", "mail");
        // Numbers yields digits only. LowcaseAndNumbers starts with a lowercase letter.
        // LetterAndNumbers starts with an uppercase letter followed by lowercase letters and
        // digits. Any is the lowercased source cut to the length.
        assertTrue(GeneralUtils.format(src, CharSet.Numbers, 8).matches("[0-9]{8}"));
        assertTrue(GeneralUtils.format(src, CharSet.LowcaseAndNumbers, 12).matches("[a-z][a-z0-9]{11}"));
        assertTrue(GeneralUtils.format(src, CharSet.LetterAndNumbers, 12).matches("[A-Z][a-z0-9]{11}"));
        assertEquals(src.toLowerCase().substring(0, 12), GeneralUtils.format(src, CharSet.Any, 12));
        assertTrue(GeneralUtils.format(src, CharSet.Numbers, 100).matches("[0-9]{100}"));
        // Even a source with no letters gets a leading capital letter.
        assertTrue(GeneralUtils.format("12345", CharSet.LetterAndNumbers, 6).matches("[A-Z][a-z0-9]{5}"));
        // A source with no digits is formatted on a daemon thread with a 30 s limit. If format
        // does not return, the test fails instead of hanging, and the daemon flag keeps a stuck
        // thread from holding the JVM open.
        FutureTask<String> digitless = new FutureTask<>(() -> GeneralUtils.format("abc", CharSet.Numbers, 4));
        Thread thread = new Thread(digitless);
        thread.setDaemon(true);
        thread.start();
        assertTrue(digitless.get(30, TimeUnit.SECONDS).matches("[0-9]{4}"));
    }

    @Test
    public void aesRoundTripIsStableAndKeyBound() throws Exception {
        String code = AESUtils.encrypt("key", "secret");
        assertEquals("secret", AESUtils.decrypt("key", code));
        // Encryption is deterministic: the same key and text give the same output. The output is
        // alphanumeric, and a wrong key throws on decrypt.
        assertEquals(code, AESUtils.encrypt("key", "secret"));
        assertNotEquals(code, AESUtils.encrypt("key", "secret2"));
        assertTrue(code.matches("[0-9A-Za-z]+"));
        assertThrows(Exception.class, () -> AESUtils.decrypt("other", code));
    }

    @Test
    public void locationDistanceAndNearRect() {
        LocationHelper noFix = new LocationHelper(app(), 1000);
        // One degree along the equator is about 111319.49 m. Without a fix, the distance to the
        // current position is Double.MAX_VALUE and the near rectangle covers the whole globe.
        assertEquals(111319.49, noFix.getDistance(0, 0, 0, 1), 1);
        assertEquals(Double.MAX_VALUE, noFix.getDistance(0, 1), 0);
        Rectangle globe = noFix.getNearRect(50);
        assertEquals(-180, globe.lonFrom, 0);
        assertEquals(180, globe.lonTo, 0);
        assertEquals(-90, globe.latFrom, 0);
        assertEquals(90, globe.latTo, 0);

        Location loc = new Location("gps");
        loc.setLatitude(30);
        loc.setLongitude(120);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        LocationHelper helper = new LocationHelper(app(), 1000);
        // The arguments are longitude then latitude. From the fix at 30N 120E to latitude 31 is
        // one degree north, about 111319.49 m.
        assertEquals(111319.49, helper.getDistance(120, 31), 1);
        // 50 m divided by 30.887 m per arc-second is about 1.6188 s, and dividing by 3600 gives
        // about 0.00044967 degrees. The same half-width is used for latitude and longitude.
        double d = 50 / 30.887 / 3600;
        Rectangle box = helper.getNearRect(50);
        assertEquals(120 - d, box.lonFrom, 1e-9);
        assertEquals(120 + d, box.lonTo, 1e-9);
        assertEquals(30 - d, box.latFrom, 1e-9);
        assertEquals(30 + d, box.latTo, 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void comparatorSortsByDistance() {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (double d : new double[]{5, 1, 3}) {
            HashMap<String, Object> m = new HashMap<>();
            m.put("distance", d);
            list.add(m);
        }
        // The comparator orders the maps by their "distance" value in ascending order: 5,1,3
        // becomes 1,3,5.
        Collections.sort(list, new PwdComparator());
        assertEquals(1.0, list.get(0).get("distance"));
        assertEquals(3.0, list.get(1).get("distance"));
        assertEquals(5.0, list.get(2).get("distance"));
    }

    @Test
    public void settingsSurviveReload() throws Exception {
        firstRun();
        app().setShowPwdDirectly(true);
        app().setDestroyIfFailed(true);
        // Setting autoBackup twice shows that the last write wins. The in-memory fields are then
        // set to other values, so only loadSetting reading the table can bring them back.
        app().setAutoBackup(true);
        app().setAutoBackup(false);
        app().setFailTimes(3);
        app().failTimes = 0;
        app().showPwdDirectly = false;
        app().destroyIfFailed = false;
        app().autoBackup = true;
        app().loadSetting();
        assertTrue(app().showPwdDirectly);
        assertTrue(app().destroyIfFailed);
        assertFalse(app().autoBackup);
        assertEquals(3, app().failTimes);
    }

    @Test
    public void failTimesWipeOnlyAtLimitWithDestroyOn() throws Exception {
        firstRun();
        // Rows are inserted into pl, pa and ph so that all six tables start non-empty and the wipe
        // can be observed.
        app().dbHelper.execSql(new String[]{
                "insert into pl (name,len,code,createtime,lng,lat) values ('a',8,'c',0,0,0)",
                "insert into pa (pid,accesstime,lng,lat) values (1,0,0,0)",
                "insert into ph (pid,name,len,code,createtime) values (1,'a',8,'c',0)"});
        // With destroy off, reaching the limit returns true and wipes nothing. With destroy on,
        // one below the limit still returns true and keeps the data, while reaching the limit
        // returns false and empties every table.
        assertTrue(app().setFailTimes(PmApplication._MAX_LOGIN_FAIL_TIMES));
        app().setDestroyIfFailed(true);
        assertTrue(app().setFailTimes(PmApplication._MAX_LOGIN_FAIL_TIMES - 1));
        for (String t : TABLES) assertEquals(t, 1, count("select * from " + t + " limit 1"));
        assertFalse(app().setFailTimes(PmApplication._MAX_LOGIN_FAIL_TIMES));
        idle();
        for (String t : TABLES) assertEquals(t, 0, count("select * from " + t));
    }

    @Test
    public void truncateResetsAutoincrement() {
        // A new helper gives a database without a first run.
        app().dbHelper = new DBHelper(app());
        app().dbHelper.execSql(new String[]{"insert into auth (code) values ('a')", "insert into auth (code) values ('b')"});
        app().dbHelper.truncate("auth");
        assertEquals(0, count("select * from auth"));
        app().dbHelper.execSql("insert into auth (code) values ('c')");
        Cursor c = app().dbHelper.query("select id from auth");
        c.moveToFirst();
        // After two inserts and a truncate, the next id is 1 again, so truncate also resets the
        // autoincrement counter.
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void backupRestoreRemoveReportCodes() throws Exception {
        firstRun();
        File backup = new File(app().getApplicationInfo().dataDir, "backup/db.backup");
        // The result codes are 1 for backup, 3 for restore, 5 for removing the backup and 4 for
        // restoring when no backup file exists.
        assertEquals(1, backup("backupDatabase"));
        assertTrue(backup.exists());
        app().dbHelper.execSql("insert into auth (code) values ('later')");
        SQLiteDatabase live = app().dbHelper.getReadableDatabase();
        // The live connection is closed before restoring, and the helper is recreated afterwards.
        // The auth row added after the backup is then gone.
        app().dbHelper.close();
        assertFalse(live.isOpen());
        assertEquals(3, backup("restoreDatabase"));
        app().dbHelper = new DBHelper(app());
        assertEquals(1, count("select * from auth"));
        assertEquals(5, backup("removeBackup"));
        assertFalse(backup.exists());
        assertEquals(4, backup("restoreDatabase"));
    }

    @Test
    public void patternStringSurvivesSettingTable() {
        app().dbHelper = new DBHelper(app());
        PatternView view = new PatternView(app(), null);
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 300, 300);
        // In a 300x300 view the cells are 100 px, so (50,50) is cell 0, (150,50) is cell 1 and
        // (150,150) is cell 4, which gives "0-1-4".
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 150, 50);
        touch(view, MotionEvent.ACTION_MOVE, 150, 150);
        touch(view, MotionEvent.ACTION_UP, 150, 150);
        String s = view.getPatternString();
        assertEquals("0-1-4", s);
        app().setPatternCode(s);
        // The static field is cleared so that only loadSetting can restore it from the setting
        // table.
        PmApplication.patternCode = "";
        app().loadSetting();
        assertEquals(s, PmApplication.patternCode);
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static Object backup(String command) {
        // A one-element array holds the result, because the lambda can only write to an
        // effectively final variable. idle() runs before reading it, so the callback has delivered
        // the value.
        Object[] result = {null};
        new BackupHelper(app(), r -> result[0] = r).execute(command);
        idle();
        return result[0];
    }
}
