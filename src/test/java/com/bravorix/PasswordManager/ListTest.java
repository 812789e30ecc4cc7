/*
 * Robolectric tests of the entry lists. Each test starts from a first run that sets the master
 * password and opens the home screen. Simulated GPS fixes place the entries, and the tests add,
 * edit, delete, regenerate, share and browse history through the activities' own handlers. They
 * check both the list items shown and the rows in the pl, ph and pa tables.
 */
package com.bravorix.PasswordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

public class ListTest extends AppTest {
    /**
     * The home screen opened by the set-password screen in openHome.
     */
    private HomeActivity home;
    /**
     * Clock base for the simulated fixes; each fix moves it 10 seconds ahead.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void openHome() throws Exception {
        // A fix is delivered before first run so that entries added afterwards have a position.
        at(30, 120);
        firstRun();
        app().appStart = false;
        // The set-password screen starts the home screen, and next builds it.
        home = (HomeActivity) next();
    }

    private void at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Each fix is 10,000 ms newer than the last, and its elapsed time is that same moment in
        // nanoseconds (ms * 1,000,000), so each new fix counts as the latest one.
        l.setTime(time += 10000);
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Lets the location update reach its listeners on the main looper.
        idle();
    }

    private PwdActivity add(String flag, String pwd) throws Exception {
        // The returned screen is filled in but not submitted, so tests can call onOk or use the
        // generator first.
        home.onHomeAdd(null);
        PwdActivity p = (PwdActivity) next();
        type(p, R.id.flagEditText, flag);
        type(p, R.id.pwdEditText, pwd);
        type(p, R.id.repeatPwdEditText, pwd);
        return p;
    }

    private static ListView list(Activity a) {
        idle();
        ListView lv = a.findViewById(R.id.listView);
        // populateItems makes the list create its child views, so getChildAt returns rows.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static Object cell(ListView lv, int pos, String key) {
        // Each adapter item is a map keyed by names such as "describe" and "password".
        return ((Map<?, ?>) lv.getAdapter().getItem(pos)).get(key);
    }

    private static void press(ListView lv, int pos, int button) {
        ListAdapter a = lv.getAdapter();
        // A long click opens the item dialog, and the given button id picks the action; idle lets
        // its results reach the UI.
        lv.getOnItemLongClickListener().onItemLongClick(lv, a.getView(pos, null, lv), pos, pos);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static Cursor row(String sql) {
        Cursor c = app().dbHelper.query(sql);
        // Fails unless a row exists and leaves the cursor on it; callers read column 0 or 1.
        assertTrue(c.moveToFirst());
        return c;
    }

    private PwdActivity edit(String pwd, String master) throws Exception {
        // Always edits the first item of a freshly launched home list.
        press(list(launch(HomeActivity.class)), 0, R.id.itemDialogEdit);
        PwdActivity p = (PwdActivity) next();
        type(p, R.id.pwdEditText, pwd);
        type(p, R.id.repeatPwdEditText, pwd);
        // The master password entered here is checked before the change is saved.
        type(p, R.id.passwordEditText, master);
        p.onOk(null);
        return p;
    }

    @Test
    public void homeListsNearEntriesNearestFirstAndTapRecordsAccess() throws Exception {
        add("a", "pa").onOk(null);
        at(30.0002, 120.0002);
        add("b", "pb").onOk(null);
        // One degree away (about 111 km north), so "far" is saved well outside the near range.
        at(31, 121);
        add("far", "pf").onOk(null);
        at(30.0002, 120.0002);
        ListView lv = list(launch(HomeActivity.class));
        // Only a and b are listed from the near fix; "far" is left out.
        assertEquals(2, lv.getAdapter().getCount());
        // a's position is looked up rather than assumed, so the tap hits the right row.
        int a = "a".equals(cell(lv, 0, "describe")) ? 0 : 1;
        shadowOf(lv).performItemClick(a);
        TextView pwd = lv.getChildAt(a).findViewById(R.id.pwdTextView);
        assertEquals(View.VISIBLE, pwd.getVisibility());
        assertEquals("pa", pwd.getText().toString());
        assertEquals(1, count("select * from pa where pid=(select pid from pl where name='a')"));
        // After the tap, a's stored latitude is the current fix, 30.0002, not the 30 where it was
        // saved.
        assertEquals(30.0002, row("select lat from pl where name='a'").getDouble(0), 1e-9);
        // From 30.0002, 120.0002, b lies at distance 0 and a about 29 m away, so b comes first.
        assertEquals("nearest first", "b", cell(lv, 0, "describe"));
    }

    @Test
    public void homeShowsPlaceholderWhenNothingNear() throws Exception {
        add("a", "pa").onOk(null);
        at(31, 121);
        ListView lv = list(launch(HomeActivity.class));
        // Even with nothing near, the list holds one placeholder whose password cell shows the
        // data_invalid text.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(string(R.string.data_invalid), cell(lv, 0, "password"));
    }

    @Test
    public void boxListsEveryEntryAndSearchesByName() throws Exception {
        add("mail", "p1").onOk(null);
        at(31, 121);
        add("bank", "p2").onOk(null);
        home.onHomeBox(null);
        BoxActivity box = (BoxActivity) next();
        assertEquals(2, list(box).getAdapter().getCount());
        box.onBoxSearch(null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.keyEditText)).setText("ma");
        d.findViewById(R.id.doSearch).performClick();
        ListView lv = list(box);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("mail", cell(lv, 0, "describe"));
        // Pressing search again restores the full list of both entries.
        box.onBoxSearch(null);
        assertEquals(2, list(box).getAdapter().getCount());
    }

    @Test
    public void editKeepsOldVersionInHistory() throws Exception {
        add("mail", "old1").onOk(null);
        PwdActivity p = edit("new1", "wrong");
        // A wrong master password gives the pwd_is_invalid toast and writes no history row.
        assertEquals(string(R.string.pwd_is_invalid), toast());
        assertEquals(0, count("select * from ph"));
        type(p, R.id.passwordEditText, PASSWORD);
        p.onOk(null);
        // The history keeps the old value and pl the new one, both encrypted with the master
        // password.
        assertEquals("old1", AESUtils.decrypt(PASSWORD, row("select code from ph").getString(0)));
        assertEquals("new1", AESUtils.decrypt(PASSWORD, row("select code from pl").getString(0)));
    }

    @Test
    public void deleteHidesEntryFromLists() throws Exception {
        add("mail", "p1").onOk(null);
        add("bank", "p2").onOk(null);
        ListView lv = list(launch(HomeActivity.class));
        Object gone = cell(lv, 0, "describe");
        press(lv, 0, R.id.itemDialogDelete);
        // Delete sets stat to 1 instead of removing the row, and both the home and the box lists
        // hide it.
        assertEquals(1, count("select * from pl where stat=1 and name='" + gone + "'"));
        assertEquals(1, lv.getAdapter().getCount());
        assertNotEquals(gone, cell(lv, 0, "describe"));
        assertEquals(1, list(launch(BoxActivity.class)).getAdapter().getCount());
    }

    @Test
    public void updateRegeneratesOldKeyEntry() throws Exception {
        add("typed", "p1").onOk(null);
        PwdActivity p = add("gen", "");
        p.onPwdGeneratePwdClick(null);
        // The generator's defaults are accepted unchanged, so the saved password is a generated
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        p.onOk(null);
        home.onHomeSetting(null);
        ((SettingActivity) next()).onSettingPassword(null);
        PasswordActivity change = (PasswordActivity) next();
        type(change, R.id.currentPwdEditText, PASSWORD);
        type(change, R.id.pwdEditText, "master2");
        type(change, R.id.repeatPwdEditText, "master2");
        // The master password becomes master2 before the regeneration.
        change.onPasswordSet(null);
        ListView lv = list(launch(HomeActivity.class));
        assertEquals("gen", cell(lv, 1, "describe"));
        press(lv, 1, R.id.itemDialogUpdate);
        Cursor c = row("select cid,code from pl where name='gen'");
        assertEquals(app().cid, c.getInt(0));
        // The expected value is deterministic: encrypt("master2", "gen") formatted to 8 letters
        // and digits, which AESUtils makes repeatable because its IV comes from the text.
        assertEquals(GeneralUtils.format(AESUtils.encrypt("master2", "gen"), CharSet.LetterAndNumbers, 8),
                AESUtils.decrypt("master2", c.getString(1)));
        // Exactly one history row with cid 1 remains after the regeneration.
        assertEquals(1, count("select * from ph where cid=1"));
        press(lv, 0, R.id.itemDialogUpdate);
        // The typed entry is not regenerated and only produces the update_pwd_unneeded toast.
        assertEquals(string(R.string.update_pwd_unneeded), toast());
    }

    @Test
    public void historyShowsOldVersionsAndClears() throws Exception {
        // Taken before the add so the history's createtime can be bounded on both sides.
        long t0 = System.currentTimeMillis();
        add("mail", "old1").onOk(null);
        edit("new1", PASSWORD);
        press(list(launch(HomeActivity.class)), 0, R.id.itemDialogHistory);
        HistoryActivity h = (HistoryActivity) next();
        Map<?, ?> old = (Map<?, ?>) ((ListView) h.findViewById(R.id.historyListView)).getAdapter().getItem(0);
        assertEquals("old1", old.get("password"));
        long t = (Long) old.get("createtime");
        assertTrue(t >= t0 && t <= System.currentTimeMillis());
        // Clearing first asks for confirmation; the positive button empties ph and finishes the
        // screen.
        h.onHistoryClear(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.history_clear_realy), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("select * from ph"));
        assertTrue(h.isFinishing());
    }

    private static void assertShare() {
        Intent chooser = nextIntent();
        // Sharing wraps an ACTION_SEND in a chooser whose title is the share_title string and
        // whose text holds both share_content and share_url.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(string(R.string.share_content)) && text.contains(string(R.string.share_url)));
    }

    /** Taps Share in the bottom row, whose buttons all lie inside the screen with no word broken. */
    private static void tapShare(Activity a) {
        idle();
        View screen = a.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, string(R.string.share), View.FIND_VIEWS_WITH_TEXT);
        // The bottom row is the parent of the first view whose text is the Share string; each
        // child there is expected to be a Button.
        ViewGroup row = (ViewGroup) found.get(0).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            int[] at = new int[2];
            b.getLocationInWindow(at);
            // Each button's left and right edges must fall inside the screen width.
            assertTrue(at[0] >= 0 && at[0] + b.getWidth() <= screen.getWidth());
            Layout l = b.getLayout();
            // Every line but the last must end in a space, so a label like "Add entry" may wrap
            // only after "Add ".
            for (int line = 0; line < l.getLineCount() - 1; line++)
                assertEquals(' ', b.getText().charAt(l.getLineEnd(line) - 1));
        }
        found.get(0).performClick();
        assertShare();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareFromHomeAndBox() throws Exception {
        // Runs on a 360dp x 640dp xhdpi screen with native graphics, so the buttons get real
        // widths and real text line breaks.
        tapShare(home);
        home.onHomeBox(null);
        tapShare(next());
    }

    private static View overlay() {
        // Advances the main looper by 200 ms so a delayed guide can appear, then returns the
        // window root holding the guide text, or null when none is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String n : g.getViewRootNames()) {
            View v = g.getRootView(n);
            if (v.findViewById(R.id.guideTextView) != null) return v;
        }
        return null;
    }

    private static void guide(int... steps) {
        for (int s : steps) {
            View v = overlay();
            assertEquals(string(s), ((TextView) v.findViewById(R.id.guideTextView)).getText().toString());
            // A click on the overlay moves on to the next step; after the last one no overlay may
            // remain.
            v.performClick();
        }
        assertNull(overlay());
    }

    @Test
    public void guidesShowStepByStepOnce() throws Exception {
        SharedPreferences sp = app().getSharedPreferences("com.bravorix.PasswordManager", 0);
        // Removes the guide flags set in setUpApp, so every guide shows from its first step.
        sp.edit().clear().commit();
        HomeActivity h = launch(HomeActivity.class);
        guide(R.string.guide_start, R.string.guide_setting, R.string.guide_add, R.string.guide_home,
                R.string.guide_box, R.string.guide_suggest, R.string.guide_share);
        h.onHomeBox(null);
        next();
        guide(R.string.guide_search);
        h.onHomeAdd(null);
        next();
        guide(R.string.guide_group, R.string.guide_generator);
        // Once every step has been clicked, each screen's flag is stored, so a freshly launched
        // home screen shows no guide.
        for (String k : new String[]{"Home", "Box", "Pwd"}) assertTrue(sp.getBoolean(k + "_Guide_Showed", false));
        launch(HomeActivity.class);
        assertNull(overlay());
    }
}
