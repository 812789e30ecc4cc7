/*
 * Holds app-wide state shared by the activities: the database and location helpers, the current
 * master password with its sp row id, and user settings mirrored into the setting table as
 * name/val rows. Each setter assigns its field and then persists it through saveSetting;
 * loadSetting reads the rows back into the fields. setFailTimes counts failed logins and, when
 * destroyIfFailed is on and the count reaches _MAX_LOGIN_FAIL_TIMES, empties every table and
 * requests backup removal.
 */
package com.bravorix.PasswordManager;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.bravorix.PasswordManager.helper.BackupHelper;
import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.LocationHelper;

public class PmApplication extends Application {
    public LocationHelper locationHelper;
    public DBHelper dbHelper;

    /**
     * Id of the sp row holding the current master password; 0 until a password is set or loaded.
     */
    public int cid = 0;
    /**
     * Current master password in plain text, the key for pl codes; empty means none is set.
     */
    public String code = "";

    public boolean destroyIfFailed = false;
    public boolean autoBackup = true;
    public static String patternCode = "";
    public int failTimes = 0;
    public boolean showPwdDirectly = false;//是否直接显示密文密码
    public SharedPreferences sharedPreferences;

    /**
     * Device-derived key used to encrypt sp and auth codes.
     */
    public String secCode = GeneralUtils.getDeviceId();

    public boolean reloadFlag = true;//是否需要重新加载主界面

    public boolean appStart = true;

    /**
     * Login failures allowed before the wipe in setFailTimes when destroyIfFailed is on.
     */
    public static final int _MAX_LOGIN_FAIL_TIMES = 10;

    public String shareKey = "YOUR_SHARE_KEY";//分享验证key

    public boolean exitFlag = false;//程序退出标志

    public PmApplication() {
        // dbHelper is still null when the constructor runs, so this call leaves the field defaults
        // in place.
        loadSetting();
    }

    public void setDestroyIfFailed(boolean val) {
        this.destroyIfFailed = val;
        // Booleans are stored as 1 or 0 and read back as val > 0.
        this.saveSetting("destroyIfFailed", val ? 1 : 0);
    }

    public void setPatternCode(String val) {
        this.patternCode = val;
        this.saveSetting("pattern", val);
    }

    public void setShowPwdDirectly(boolean val) {
        this.showPwdDirectly = val;
        this.saveSetting("showPwdDirectly", val ? 1 : 0);
    }

    public void setAutoBackup(boolean val) {
        this.autoBackup = val;
        this.saveSetting("autoBackup", val ? 1 : 0);
    }

    /**
     * Returns false only when data was wiped; for example, with destroyIfFailed on and 9 prior
     * failures, setFailTimes(10) truncates all tables, and the count is not saved because the
     * setting table is now empty.
     */
    public boolean setFailTimes(int times) {
        failTimes = times;
        if (destroyIfFailed && failTimes >= _MAX_LOGIN_FAIL_TIMES) {
            dbHelper.truncate("pa");
            dbHelper.truncate("ph");
            dbHelper.truncate("pl");
            dbHelper.truncate("sp");
            dbHelper.truncate("auth");
            dbHelper.truncate("setting");
            new BackupHelper(this, null).execute("removeBackup");
            return false;
        } else {
            saveSetting("failedTimes", times);
            return true;
        }
    }

    /**
     * Rows with unknown names are ignored; does nothing while dbHelper is null.
     */
    public void loadSetting() {
        if (dbHelper != null) {
            Cursor c = dbHelper.queryAll("setting");
            while (c.moveToNext()) {
                switch (c.getString(c.getColumnIndex("name")))
                {
                    case "showPwdDirectly":
                        this.showPwdDirectly = c.getInt(c.getColumnIndex("val")) > 0;
                        break;
                    case "pattern":
                        this.patternCode = c.getString(c.getColumnIndex("val"));
                        break;
                    case "destroyIfFailed":
                        this.destroyIfFailed = c.getInt(c.getColumnIndex("val")) > 0;
                        break;
                    case "autoBackup":
                        this.autoBackup = c.getInt(c.getColumnIndex("val")) > 0;
                        break;
                    case "failedTimes":
                        this.failTimes = c.getInt(c.getColumnIndex("val"));
                        break;
                }
            }
            c.close();
        }
    }

    /**
     * Keeps one row per name: an existing id means update, otherwise insert; the value goes into
     * the SQL unquoted.
     */
    public void saveSetting(String name, int val) {
        if (dbHelper != null) {
            Cursor c = dbHelper.query("select id from setting where name=\"" + name + "\"");
            String sql;
            if (c.getCount() > 0) {
                sql = "update setting set val=" + val + " where name=\"" + name + "\"";
            } else {
                sql = "insert into setting (name,val) values (\"" + name + "\"," + val + ")";
            }
            c.close();
            dbHelper.execSql(sql);
        }
    }

    /**
     * Same one-row-per-name rule as the int overload, with the value quoted as a string.
     */
    public void saveSetting(String name, String val) {
        if (dbHelper != null) {
            Cursor c = dbHelper.query("select id from setting where name=\"" + name + "\"");
            String sql;
            if (c.moveToNext()) {
                sql = "update setting set val=\"" + val + "\" where name=\"" + name + "\"";
            } else {
                sql = "insert into setting (name,val) values (\"" + name + "\",\"" + val + "\")";
            }
            c.close();
            dbHelper.execSql(sql);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
