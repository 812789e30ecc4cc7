/*
 * Lets the user create, change or enter an unlock pattern drawn on a PatternView. When no pattern
 * is stored, or after the old one is verified in edit mode, two matching drawings are needed
 * before the pattern is saved through setPatternCode. Otherwise each drawing is compared with
 * application.patternCode. On a match, it either switches into reset mode or loads and decrypts
 * the newest stored code, optionally starts a backup, and opens HomeActivity. Wrong drawings raise
 * the shared fail counter, and the activity closes once setFailTimes reports no attempts left.
 */
package com.bravorix.PasswordManager.pattern;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.bravorix.PasswordManager.AESUtils;
import com.bravorix.PasswordManager.BaseActivity;
import com.bravorix.PasswordManager.DialogListener;
import com.bravorix.PasswordManager.HomeActivity;
import com.bravorix.PasswordManager.LoginActivity;
import com.bravorix.PasswordManager.PmApplication;
import com.bravorix.PasswordManager.R;
import com.bravorix.PasswordManager.helper.BackupHelper;

public class PatternActivity extends BaseActivity {
    private PatternView patternView;
    /**
     * First drawing while a pattern is being created. Empty means the next drawing is the first
     * one. It is emptied after every comparison, so a mismatch restarts the two-step entry.
     */
    private String patternFirst = "";
    /**
     * Comes from the "edit" intent extra. When true, a correct drawing starts reset mode instead
     * of logging in.
     */
    private boolean editPattern = false;
    /**
     * Set after the old pattern is verified in edit mode. It sends every later drawing to the
     * creation branch even though patternCode is not empty.
     */
    private boolean resetPattern = false;
    /**
     * Holds the restore-from-backup dialog built when no stored code row exists.
     */
    private Dialog noticeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editPattern = getIntent().getBooleanExtra("edit", false);
        setContentView(R.layout.pattern);

        // Password login is hidden while editing, and also further down when no pattern exists
        // yet.
        if (editPattern) {
            findViewById(R.id.loginWithPassword).setVisibility(View.INVISIBLE);
        }

        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setPathColor(Color.WHITE);
        patternView.setDotColor(Color.WHITE);
        patternView.setCircleColor(Color.WHITE);
        if (application.patternCode.isEmpty()) {
            findViewById(R.id.loginWithPassword).setVisibility(View.INVISIBLE);
            showToast(_this, _this.getString(R.string.pattern_create));
        } else {
            showToast(_this, _this.getString(R.string.pattern_input));
        }
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            public void onPatternDetected() {
                // Creation branch. Example: first drawing "A" is kept and the user is asked to
                // repeat it. If the second is "A", it is saved and the activity finishes. If it is
                // "B", a mismatch toast is shown and patternFirst is cleared, so the next drawing
                // counts as a new first.
                if (application.patternCode.isEmpty() || resetPattern) {
                    if (patternFirst.isEmpty()) {
                        patternFirst = patternView.getPatternString();
                        showToast(_this, _this.getString(R.string.pattern_reinput_new));
                    } else {
                        String patternSecond = patternView.getPatternString();

                        if (patternFirst.equals(patternSecond)) {
                            application.setPatternCode(patternFirst);

                            showToast(_this, _this.getString(R.string.op_succeeded));
                            _this.finish();
                        } else {
                            showToast(_this, _this.getString(R.string.pwd_is_differ));
                        }
                        patternFirst = "";
                    }
                    // The view is cleared after both the first and the second drawing, so each
                    // entry starts from a blank grid.
                    patternView.clearPattern();
                } else {
                    // Verification branch, taken only when a pattern exists and reset mode is off.
                    String pwd = application.patternCode;
                    if (pwd.equals(patternView.getPatternString())) {
                        // In edit mode, a correct old pattern only unlocks entry of a new one;
                        // nothing is loaded from the database.
                        if (editPattern) {
                            patternView.clearPattern();
                            resetPattern = true;
                            showToast(_this, _this.getString(R.string.pattern_input_new));
                        } else {
                            if (application.failTimes > 0) {
                                application.setFailTimes(0);
                            }

                            try {
                                // Reads only the row with the highest cid.
                                Cursor cursor = application.dbHelper.query("select * from sp order by cid desc limit 1");
                                if (cursor.moveToNext()) {
                                    application.cid = cursor.getInt(cursor.getColumnIndex("cid"));
                                    // The stored code is decrypted with secCode, and the result is
                                    // kept in application state for later screens.
                                    application.code = AESUtils.decrypt(application.secCode, cursor.getString(cursor.getColumnIndex("code")));
                                    cursor.close();

                                    if (application.failTimes > 0) {
                                        application.setFailTimes(0);
                                    }

                                    // The backup task reports back through onDatabaseOpFinish,
                                    // which ignores every result except RESTORE_SUCCESS.
                                    if (application.autoBackup) {
                                        BackupHelper dbMgr = new BackupHelper(application, onDatabaseOpFinish);
                                        dbMgr.execute("backupDatabase");
                                    }

                                    Intent i = new Intent(_this, HomeActivity.class);
                                    _this.startActivity(i);
                                    finish();
                                } else {
                                    // An empty table leads to an offer to restore from backup when
                                    // autoBackup is on; otherwise the activity reports failure and
                                    // closes.
                                    cursor.close();
                                    if (application.autoBackup) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                                        builder.setTitle(_this.getString(R.string.alert));
                                        builder.setMessage(_this.getString(R.string.restore_from_backup));
                                        builder.setPositiveButton(_this.getString(R.string.restore),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // The database helper is closed before the restore
                                                        // task is started.
                                                        application.dbHelper.close();
                                                        BackupHelper backupMgr = new BackupHelper(application, onDatabaseOpFinish);
                                                        backupMgr.execute("restoreDatabase");
                                                    }
                                                });
                                        builder.setNegativeButton(_this.getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        _this.finish();
                                                    }
                                                });
                                        noticeDialog = builder.create();
                                        noticeDialog.show();
                                    } else {
                                        showToast(_this, _this.getString(R.string.op_failed));
                                        _this.finish();
                                    }
                                }
                            } catch (Exception ex) {
                                // Any exception from the query, the decryption or starting
                                // HomeActivity ends the activity with a failure toast.
                                showToast(_this, _this.getString(R.string.op_failed));
                                _this.finish();
                            }
                        }
                    } else {
                        // 密码错误
                        if (application.setFailTimes(application.failTimes + 1)) {
                            // Reached when setFailTimes, given the incremented count, returned
                            // true. The remaining count is _MAX_LOGIN_FAIL_TIMES minus the new
                            // failTimes. For example, a maximum of 5 with failTimes now 2 would
                            // show 3.
                            if (application.destroyIfFailed) {
                                showToast(_this, _this.getString(R.string.wrong_password) + "\n" +
                                        _this.getString(R.string.remain_chance_times) + (PmApplication._MAX_LOGIN_FAIL_TIMES - application.failTimes));
                            } else {
                                showToast(_this, _this.getString(R.string.wrong_password));
                            }
                            patternView.clearPattern();
                        } else {
                            // setFailTimes returned false, so the activity closes without clearing
                            // the pattern.
                            finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * Switches to LoginActivity with the usePassword extra set to true, and finishes this activity
     * so Back does not return to the pattern screen.
     */
    public void onPatternLoginWithPassword(View view) {
        Intent i = new Intent(_this, LoginActivity.class);
        i.putExtra("usePassword", true);
        _this.startActivity(i);

        _this.finish();
    }

    /**
     * Shared callback for both the backup and the restore tasks. The result must be a boxed
     * Integer, or the cast throws.
     */
    DialogListener onDatabaseOpFinish = new DialogListener() {

        @Override
        public void callback(Object ret) {
            switch ((int) ret) {
                case BackupHelper.RESTORE_SUCCESS:
                    // restore callback
                    showToast(_this, _this.getString(R.string.restore_succeed_restart_app));

                    // The one-second delay lets the toast show before System.exit(0) ends the
                    // process for the restart.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            System.exit(0);
                        }
                    }, 1000);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
