/*
 * Guards entry to the app with the numeric password. onCreate sends users with no auth row to
 * PasswordActivity and users with a pattern set to PatternActivity, unless usePassword was passed;
 * otherwise it shows the login form. onLoginOk checks the typed password by encrypting it with
 * secCode and matching the auth table, then loads the newest sp key row into application.cid and
 * application.code before opening HomeActivity. Failed attempts are counted through setFailTimes,
 * and when the key row is missing the database can be restored from backup, with the result
 * reported to onDatabaseOpFinish.
 */
package com.bravorix.PasswordManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.bravorix.PasswordManager.helper.BackupHelper;
import com.bravorix.PasswordManager.pattern.PatternActivity;

/**
 * 描述：数字密码登陆
 *
 */
public class LoginActivity extends BaseActivity {
    /**
     * Read from the usePassword extra; when true, it forces the numeric form even if a pattern
     * code exists.
     */
    private boolean _usePassword = false;
    private Dialog noticeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _usePassword = getIntent().getBooleanExtra("usePassword", false);

        // An empty auth table means no password has been set yet.
        Cursor cursor = application.dbHelper.queryAll("auth");
        if (cursor.getCount() > 0) {
            cursor.close();
            if (_usePassword || PmApplication.patternCode.isEmpty()) {
                setContentView(R.layout.login);
            } else {
                Intent intent = new Intent(this, PatternActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            cursor.close();
            Intent intent = new Intent(this, PasswordActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * 登录
     *
     * @param view
     */
    public void onLoginOk(View view) {
        Cursor cursor;
        String _inputPassword = ((EditText) findViewById(R.id.pwdEdittext)).getText().toString();
        if (_inputPassword.isEmpty()) {
            showToast(_this, _this.getString(R.string.wrong_password));
        } else {
            try {
                // The typed password is not decrypted for checking; it is encrypted with secCode
                // and compared with the stored code as a string.
                String _code = AESUtils.encrypt(application.secCode, _inputPassword);
                cursor = application.dbHelper.query("select * from auth where code=\"" + _code + "\"");
                if (cursor.moveToNext()) {
                    cursor.close();
                    // The row with the highest cid in sp is taken as the current key, and its code
                    // is stored encrypted under secCode.
                    cursor = application.dbHelper.query("select * from sp order by cid desc limit 1");
                    if (cursor.moveToNext()) {
                        application.cid = cursor.getInt(cursor.getColumnIndex("cid"));
                        application.code = AESUtils.decrypt(application.secCode, cursor.getString(cursor.getColumnIndex("code")));
                        cursor.close();
                        // A correct password resets the fail counter to zero.
                        if (application.failTimes > 0) {
                            application.setFailTimes(0);
                        }
                        if (application.autoBackup) {
                            // When autoBackup is on, every successful login starts a backup task
                            // before HomeActivity opens.
                            new BackupHelper(application, onDatabaseOpFinish).execute("backupDatabase");
                        }
                        Intent intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // No key row in sp: with autoBackup on, the user is offered a restore;
                        // otherwise a failure toast shows and the activity closes.
                        cursor.close();
                        if (application.autoBackup) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                            builder.setTitle(_this.getString(R.string.alert));
                            builder.setMessage(_this.getString(R.string.restore_from_backup));
                            builder.setPositiveButton(_this.getString(R.string.restore), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The database helper is closed before the restore task
                                    // starts.
                                    application.dbHelper.close();
                                    new BackupHelper(application, onDatabaseOpFinish).execute("restoreDatabase");
                                }
                            });
                            builder.setNegativeButton(_this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    _this.finish();
                                }
                            });
                            noticeDialog = builder.create();
                            noticeDialog.show();
                        } else {
                            showToast(_this, _this.getString(R.string.op_failed));
                            finish();
                        }
                    }
                } else {
                    cursor.close();
                    // setFailTimes returning false ends the process at once.
                    if (application.setFailTimes(application.failTimes + 1)) {
                        if (application.destroyIfFailed) {
                            // When destroyIfFailed is set, the toast also shows the attempts left,
                            // which is _MAX_LOGIN_FAIL_TIMES minus the updated failTimes; for
                            // example, a maximum of 5 after 2 failures shows 3.
                            showToast(_this, _this.getString(R.string.wrong_password) + "\n" + getString(R.string.remain_chance_times) + (PmApplication._MAX_LOGIN_FAIL_TIMES - application.failTimes));
                        } else {
                            showToast(_this, _this.getString(R.string.wrong_password));
                        }
                    } else {
                        System.exit(0);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from encryption, shows a generic failure, and the
                // form stays open.
                showToast(_this, _this.getString(R.string.op_failed));
            }
        }
    }

    /**
     * Receives the result codes from both the backup and the restore tasks started in onLoginOk.
     */
    DialogListener onDatabaseOpFinish = new DialogListener() {
        @Override
        public void callback(Object ret) {
            // The backup task reports its result code; only a finished restore is handled.
            // The activity closes after one second so the toast stays visible.
            int opTp = (Integer) ret;
            switch (opTp) {
                case BackupHelper.RESTORE_SUCCESS://恢复完成
                    showToast(_this, _this.getString(R.string.restore_succeed_restart_app));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };
}
