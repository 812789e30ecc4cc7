/*
 * Shows the home list of stored passwords whose saved coordinates fall near the current location,
 * decrypting each entry from the database for display. getData builds the rows: it joins each live
 * entry in table pl with its key row in sp, decrypts the entry through a two-level key chain, and
 * marks entries whose key id differs from application.cid. A long press copies the row into
 * _currentItem and opens an ItemDialog whose buttons edit, soft-delete, re-key or show the history
 * of that entry. A first-run guide is shown once, and the update check runs on a background thread
 * either straight from onCreate or after the guide finishes.
 */
package com.bravorix.PasswordManager;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.bravorix.PasswordManager.guide.GuideAlign;
import com.bravorix.PasswordManager.guide.GuideHelper;
import com.bravorix.PasswordManager.guide.GuideItem;
import com.bravorix.PasswordManager.guide.GuideListener;
import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.LocationHelper;
import com.bravorix.PasswordManager.update.UpdateApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 描述：主页
 *
 */
public class HomeActivity extends CommonActivity implements GuideListener {
    /**
     * Handler bound to the background HandlerThread that checkUpdate creates; it stays null until
     * a check starts, and onDestroy tests it for that.
     */
    private Handler mHandler;
    /**
     * Entry chosen by the last long press, rebuilt from the row's text views; every dialog button
     * handler reads its Id, and the history handler also reads its Describe.
     */
    private PwdItem _currentItem = null;
    /**
     * Dialog for the current long-pressed row; each long press replaces it, and onDestroy
     * dismisses it.
     */
    private ItemDialog itemDialog = null;

    //异步获取版本信息并更新
    Runnable checkUpdate = new Runnable() {
        @Override
        public void run() {
            // Runs on the update HandlerThread, not the UI thread. If update info is found, the
            // update starts; if not, the "unavailable" toast shows only when appStart is false,
            // and otherwise the flag is just cleared.
            if (UpdateApplication.getUpdateInfo(_this)) {
                UpdateApplication.newUpdate(_this);
            } else if (!application.appStart) {
                showToast(_this, _this.getString(R.string.update_unvalidable));
            } else {
                application.appStart = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // Closes the shared DBHelper and replaces it with one created on this activity, so every
        // later query through application.dbHelper uses the new instance.
        application.dbHelper.close();
        application.dbHelper = new DBHelper(this);
        // getData uses this LocationHelper for both the nearby rectangle and each entry's
        // distance.
        application.locationHelper = new LocationHelper(this, 1000);

        ListView listView = (ListView) findViewById(R.id.listView);
        //长按显示操作对话框
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the entry from the row's text views rather than from adapter data: the
                // id from idTextView, then the password and description text, with 0 as the second
                // argument. Integer.parseInt throws if the id text is not a number.
                _currentItem = new PwdItem(Integer.parseInt(((TextView) view.findViewById(R.id.idTextView)).getText().toString()),
                        0, ((TextView) view.findViewById(R.id.pwdTextView)).getText().toString(),
                        ((TextView) view.findViewById(R.id.desTextView)).getText().toString());
                // The placeholder row that getData adds for an empty result has id -1, so a long
                // press on it opens no dialog.
                if (_currentItem.Id > 0) {
                    itemDialog = new ItemDialog(_this, onItemEditClick, onItemDeleteClick, onItemUpdateClick, onItemHistoryClick);
                    itemDialog.setOnCancelListener(onItemEditCancel);
                    itemDialog.setTitle(getResources().getString(R.string.select_op));
                    itemDialog.show();
                }
                return false;
            }
        });
        //单击显示处理动画
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap swaps the masking text for the password text. Only rows with a positive
                // id, which excludes the empty-list placeholder, get their location updated.
                view.findViewById(R.id.startTextView).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.pwdTextView).setVisibility(View.VISIBLE);
                if (Integer.parseInt(((TextView) view.findViewById(R.id.idTextView)).getText().toString()) > 0) {
                    tryUpdateLocation(Integer.parseInt(((TextView) view.findViewById(R.id.idTextView)).getText().toString()));
                }
            }
        });

        // showGuide returns true when it started the guide; the update check then waits for
        // guideCallback, so it runs once on either path.
        if (!showGuide()) {
            checkUpdate();
        }
    }

    /**
     * 操作对话框取消时重新加载数据
     */
    private DialogInterface.OnCancelListener onItemEditCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Calls onResume directly to refresh the list. Every handler that cancels the dialog
            // therefore also triggers this reload.
            onResume();
        }
    };

    /**
     * 修改密码
     */
    private View.OnClickListener onItemEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens PwdActivity with the edit layout and the entry id. Cancelling the dialog
            // afterwards also fires onItemEditCancel.
            Intent intent = new Intent(HomeActivity.this, PwdActivity.class);
            intent.putExtra("v", R.layout.editpwd);
            intent.putExtra("id", _currentItem.Id);
            startActivity(intent);
            itemDialog.cancel();
        }
    };

    /**
     * 删除密码
     */
    private View.OnClickListener onItemDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentValues values = new ContentValues();
            // Soft delete: stat is set to 1 rather than the row being removed. getData lists only
            // rows with stat=0, so the entry drops out of the list.
            values.put("stat", 1);
            application.dbHelper.update("pl", values, "pid=?", new String[]{_currentItem.Id + ""});
            // reloadFlag is set before the dialog is cancelled, and the cancel then runs
            // onItemEditCancel, which calls onResume.
            application.reloadFlag = true;
            if (itemDialog != null) {
                itemDialog.cancel();
            }
        }
    };

    /**
     * 更新密码密钥
     */
    private View.OnClickListener onItemUpdateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentValues values = new ContentValues();
            String query;
            try {
                // Loads the entry together with the sp key row its cid points to. An empty result
                // means the entry or its key row is missing.
                query = "select t1.name,t1.cid,t1.chartype,t1.len,t1.code,t2.code as code2 from pl t1,sp t2 where t1.pid=" + _currentItem.Id + " and t1.cid=t2.cid";
                Cursor cursor = application.dbHelper.query(query);
                if (cursor.moveToNext()) {
                    // Re-keying is done only when the entry was saved under a key id other than
                    // the current application.cid.
                    if (cursor.getInt(cursor.getColumnIndex("cid")) != application.cid) {
                        String _p;
                        // chartype -1 marks an entry whose value is stored: it is decrypted with
                        // the old key, which is itself decrypted from sp with secCode, and then
                        // encrypted again with the current code.
                        if (cursor.getInt(cursor.getColumnIndex("chartype")) == -1) {
                            _p = AESUtils.encrypt(application.code, AESUtils.decrypt(AESUtils.decrypt(application.secCode,
                                    cursor.getString(cursor.getColumnIndex("code2"))), cursor.getString(cursor.getColumnIndex("code"))));
                            values.put("cid", application.cid);
                            values.put("code", _p);
                        } else {
                            // Any other chartype indexes CharSet: a new value is derived by
                            // encrypting the name with the current code and formatting the result
                            // with that CharSet and the stored len, and the outcome is encrypted
                            // for storage.
                            _p = AESUtils.encrypt(application.code, GeneralUtils.format(AESUtils.encrypt(application.code, cursor.getString(cursor.getColumnIndex("name"))),
                                    CharSet.values()[cursor.getInt(cursor.getColumnIndex("chartype"))], cursor.getInt(cursor.getColumnIndex("len"))));
                            values.put("cid", application.cid);
                            values.put("code", _p);
                            // Copies the current pl row into ph before the update below overwrites
                            // cid and code. Stored (-1) entries get no such copy.
                            query = "insert into ph (pid,name,cid,chartype,len,code,createtime) select pid,name,cid,chartype,len,code,createtime from pl where pid=" + _currentItem.Id;
                            application.dbHelper.execSql(query);
                        }
                        // Both branches write the new cid and code through this one update.
                        application.dbHelper.update("pl", values, "pid=?", new String[]{_currentItem.Id + ""});
                        application.reloadFlag = true;
                        if (itemDialog != null) {
                            itemDialog.cancel();
                        }
                    } else {
                        showToast(_this, _this.getString(R.string.update_pwd_unneeded));
                    }
                } else {
                    showToast(_this, _this.getString(R.string.update_pwd_failed));
                }
                cursor.close();
            } catch (Exception e) {
                // Any exception, including a decryption failure, shows the same toast as a missing
                // row.
                showToast(_this, _this.getString(R.string.update_pwd_failed));
            }
            // The dialog is cancelled on every path, including the toast paths, which also reloads
            // the list through onItemEditCancel.
            if (itemDialog != null) {
                itemDialog.cancel();
            }
        }
    };

    /**
     * 查看历史记录
     */
    private View.OnClickListener onItemHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens HistoryActivity for this entry. The dialog is not cancelled here and stays
            // open.
            Intent intent = new Intent(HomeActivity.this, HistoryActivity.class);
            intent.putExtra("pid", _currentItem.Id);
            intent.putExtra("name", _currentItem.Describe);
            startActivity(intent);
        }
    };

    /**
     * 显示引导
     */
    private boolean showGuide() {
        boolean flag;
        // Home_Guide_Showed is written only in guideCallback, so the guide is shown on each launch
        // until that callback has run.
        if (application.sharedPreferences.getBoolean("Home_Guide_Showed", false)) {
            flag = false;
        } else {
            GuideHelper guideHelper = new GuideHelper(HomeActivity.this, this);
            guideHelper.Translate_Time = 100;
            // Seven guide steps are queued in this order, and each pairs a target position and
            // alignment with its hint text.
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(0, 0), GuideAlign.TopLeft, getString(R.string.guide_start)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(0, 80), GuideAlign.TopLeft, getString(R.string.guide_setting)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(620, 80), GuideAlign.TopRight, getString(R.string.guide_add)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(40, 900), GuideAlign.BottomLeft, getString(R.string.guide_home)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(220, 900), GuideAlign.BottomLeft, getString(R.string.guide_box)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(400, 900), GuideAlign.BottomLeft, getString(R.string.guide_suggest)));
            guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(580, 900), GuideAlign.BottomLeft, getString(R.string.guide_share)));
            guideHelper.startGuide();
            flag = true;
        }
        return flag;
    }

    @Override
    public void guideCallback() {
        // Marks the guide as shown with a synchronous commit, then starts the update check that
        // onCreate skipped.
        SharedPreferences.Editor editor = application.sharedPreferences.edit();
        editor.putBoolean("Home_Guide_Showed", true);
        editor.commit();
        checkUpdate();
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // Does nothing unless appStart is set. Each call starts a new HandlerThread and replaces
        // mHandler.
        if (application.appStart) {
            HandlerThread handlerThread = new HandlerThread("UpdateHandlerThread");
            handlerThread.start();
            this.mHandler = new Handler(handlerThread.getLooper());
            mHandler.post(checkUpdate);
        }
    }

    /**
     * 跳转到设置页面
     *
     * @param view
     */
    public void onHomeSetting(View view) {
        showSetting(this);
    }

    /**
     * 新增密码
     *
     * @param view
     */
    public void onHomeAdd(View view) {
        showAdd(this);
    }

    /**
     * 跳转到备份页面
     *
     * @param view
     */
    public void onHomeBox(View view) {
        showBox(this);
    }

    /**
     * 跳转到 意见反馈页面
     *
     * @param view
     */
    public void onHomeFeedback(View view) {
        showFeedback(this);
    }

    /**
     * 跳转到 分享页面
     *
     * @param view
     */
    public void onHomeShare(View view) {
        showShare(this);
    }

    @Override
    public List<HashMap<String, Object>> getData() {
        // Index 0 marks entries under the current key id; index 1 marks entries under another key
        // and the empty placeholder.
        int[] imageIds = {R.drawable.safe, R.drawable.nosafe};
        String query;
        List<HashMap<String, Object>> _passwordList = new ArrayList<HashMap<String, Object>>();
        // Only entries whose lng and lat fall inside this rectangle around the current location
        // are listed, with both bounds inclusive.
        Rectangle _nearRectangle = application.locationHelper.getNearRect(50);
        try {
            // Selects only live entries (stat=0) inside the rectangle, each joined with its key
            // row in sp.
            query = "select t1.pid, t1.name,t1.cid,t1.chartype,t1.len,t1.code,t1.lng,t1.lat,t2.code as code2 from pl t1,sp t2 where t1.stat=0 and t1.lng>=" + _nearRectangle.lonFrom + " and t1.lng<="
                    + _nearRectangle.lonTo + " and t1.lat>=" + _nearRectangle.latFrom + " and t1.lat<=" + _nearRectangle.latTo + " and t1.cid=t2.cid";
            Cursor cursor = application.dbHelper.query(query);
            while (cursor.moveToNext()) {
                HashMap<String, Object> _password = new HashMap<String, Object>();
                // Two-level decryption: the sp code is decrypted with secCode to give the entry's
                // key, and that key decrypts the entry's own code.
                String _p = AESUtils.decrypt(AESUtils.decrypt(application.secCode, cursor.getString(cursor.getColumnIndex("code2")))
                        , cursor.getString(cursor.getColumnIndex("code")));

                _password.put("id", cursor.getInt(cursor.getColumnIndex("pid")));
                if (cursor.getInt(cursor.getColumnIndex("cid")) == application.cid) {
                    _password.put("statusImage", imageIds[0]);
                } else {
                    _password.put("statusImage", imageIds[1]);
                    int _charTypeOrdinal = cursor.getInt(cursor.getColumnIndex("chartype"));
                    int _len = cursor.getInt(cursor.getColumnIndex("len"));
                    // For a generated entry under an old key, the value that re-keying would store
                    // is appended after a newline and an arrow. Stored (-1) entries show only
                    // their current value.
                    if (_charTypeOrdinal > -1) {
                        _p += ("\n => " + GeneralUtils.format(AESUtils.encrypt(application.code, cursor.getString(cursor.getColumnIndex("name")))
                                , CharSet.values()[_charTypeOrdinal], _len));
                    }
                }
                _password.put("password", _p);
                _password.put("describe", cursor.getString(cursor.getColumnIndex("name")));
                _password.put("lng", cursor.getDouble(cursor.getColumnIndex("lng")));
                _password.put("lat", cursor.getDouble(cursor.getColumnIndex("lat")));
                // The distance is measured from the current location to the entry's coordinates.
                _password.put("distance", application.locationHelper.getDistance(cursor.getDouble(cursor.getColumnIndex("lng")),
                        cursor.getDouble(cursor.getColumnIndex("lat"))));

                _passwordList.add(_password);
            }
            cursor.close();
            // With no matches, one placeholder row carries the "data invalid" text, with id -1 and
            // -999 coordinates. Its id -1 stops the click and long-press handlers from acting on
            // it, and data_empty records which case applies.
            if (_passwordList.size() <= 0) {
                HashMap<String, Object> _password = new HashMap<String, Object>();
                _password.put("id", -1);
                _password.put("statusImage", imageIds[1]);
                _password.put("password", application.getString(R.string.data_invalid));
                _password.put("describe", "");
                _password.put("lng", -999);
                _password.put("lat", -999);
                _password.put("distance", 0);
                _passwordList.add(_password);
                data_empty = true;
            } else {
                data_empty = false;
            }
            // Sorting happens after the placeholder is added, so an empty result still yields
            // exactly one row.
            Collections.sort(_passwordList, new PwdComparator());
        } catch (Exception e) {
            // On any failure the toast shows, and the rows gathered so far are returned unsorted.
            showToast(_this, getResources().getString(R.string.load_data_failed));
        }
        return _passwordList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Removes a check that is still queued, then stops the HandlerThread.
            mHandler.removeCallbacks(checkUpdate);
            mHandler.getLooper().quitSafely();
        }
        // Dismisses the item dialog if one was created, so it does not outlive the activity.
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        ShareSDK.stopSDK(this);
    }
}
