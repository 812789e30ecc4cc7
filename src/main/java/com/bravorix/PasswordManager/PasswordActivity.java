/*
 * Lets the user set the master password on first run or change it later, and restore an encrypted
 * backup after an activation check. onCreate picks the layout from whether the application's
 * in-memory code is empty. onPasswordSet stores the new password, encrypted under the
 * device-derived secCode, in sp and auth, then re-encrypts manually entered pl rows that still
 * point at an older sp row. doRestoreData checks a backup's password against its auth row, re-keys
 * auth and sp from that password to secCode, replaces pm.db and finishes with the application's
 * exitFlag set. All persistent state goes through PmApplication's code, cid, secCode and dbHelper.
 */
package com.bravorix.PasswordManager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.FileHelper;
import com.bravorix.PasswordManager.pay.PayUtils;

import java.io.File;

public class PasswordActivity extends BaseActivity {
    /**
     * True when no master password was in memory at creation; it switches onPasswordSet between
     * first-set mode (no current-password check, inserts auth, opens HomeActivity) and change mode
     * (verifies the current password, updates auth id 1).
     */
    private boolean _firstFlag = false;
    private RegisterDialog registerDialog;
    private PasswordInputDialog passwordInputDialog;

    /**
     * Handles the register dialog's buttons; a correct activation code is saved and leads straight
     * into restore without passing through onPasswordRestore again.
     */
    private View.OnClickListener registerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.register:
                    String _device = GeneralUtils.getDeviceIdHex();
                    PayUtils.startCheckRegister(_this, _device);
                    registerDialog.dismiss();
                    return;
                case R.id.ok:
                    // The entered text must equal GeneralUtils.getActivateCode() exactly; on a
                    // match the ok branch does not dismiss the dialog.
                    if (registerDialog.mActivateCodeEditText.getText().toString().equals(GeneralUtils.getActivateCode())) {
                        saveRegister(registerDialog.mActivateCodeEditText.getText().toString());
                        showToast(_this, R.string.register_succeed);
                        doRestoreData();
                    } else {
                        showToast(_this, R.string.register_fail);
                    }
                    break;
                case R.id.cancel:
                    registerDialog.dismiss();
                    break;
                default:
                    registerDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PmApplication starts code as "", so an empty string means no master password has been
        // set or loaded yet.
        _firstFlag = application.code.isEmpty();

        if (_firstFlag) this.setContentView(R.layout.setpassword);
        else {
            this.setContentView(R.layout.changepassword);
            TextView headTextView = (TextView) findViewById(R.id.headTextView);
            headTextView.setText(getString(R.string.edit_pwd));

            ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
            // Only the change layout is wired with a back button here; the first-run layout gets
            // no handler.
            backImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _this.finish();
                }
            });
        }
    }

    /**
     * Public with a single View parameter, the signature Android requires for a click handler
     * declared in a layout; restore runs only after checkRegister passes, otherwise the user is
     * offered the register dialog.
     */
    public void onPasswordRestore(View v) {
        if (checkRegister()) {
            doRestoreData();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(_this.getString(R.string.register_required));
            builder.setTitle(_this.getString(R.string.notice));
            builder.setPositiveButton(_this.getString(R.string.register), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    registerDialog = new RegisterDialog(_this, registerOnClick);
                    registerDialog.setTitle(R.string.register);
                    registerDialog.show();
                }
            });
            builder.setNegativeButton(_this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Restore runs entirely inside the password dialog's callback, so nothing is read or copied
     * until the user submits a password.
     */
    private void doRestoreData() {
        DialogListener onRestore = new DialogListener() {
            @Override
            public void callback(Object ret) {
                // The entered text serves both as the password to verify and as the key for
                // decrypting the backup's sp rows.
                String _inputPwd = ret.toString();
                passwordInputDialog.cancel();
                FileHelper fileHelper = new FileHelper(_this, "pmm");
                String sourceFile = fileHelper.getSDFilePath("data.backup");
                // data.db is a scratch copy beside the live database; pm.db stays untouched until
                // the password has been verified and every row re-keyed.
                String targetFile = getDatabasePath("data.db").getPath();
                File f = new File(sourceFile);
                if (!f.exists()) {
                    showToast(_this, _this.getString(R.string.file_not_exists) + "\n" + sourceFile);
                } else {
                    fileHelper.copyFile(sourceFile, targetFile);

                    DBHelper dataDb = new DBHelper(_this, "data.db");
                    try {
                        // A valid backup stores in auth.code the password encrypted under itself,
                        // so encrypting the input the same way and comparing strings proves the
                        // password without decrypting anything.
                        String codeOfInput = AESUtils.encrypt(_inputPwd, _inputPwd);
                        Cursor c = dataDb.queryAll("auth");
                        if (c.moveToNext()) {
                            // After the match, auth is rewritten under this device's secCode,
                            // matching the form onPasswordSet writes.
                            if (codeOfInput.equals(c.getString(c.getColumnIndex("code")))) {
                                c.close();
                                //更新设备验证码
                                dataDb.execSql("update auth set code=\"" + AESUtils.encrypt(application.secCode, _inputPwd) + "\"");
                                //更新cid
                                c = dataDb.queryAll("sp");
                                while (c.moveToNext()) {
                                    // Each backup sp row holds an earlier master password
                                    // encrypted under the backup password; it is decrypted with
                                    // the input and re-encrypted with secCode, keeping its cid so
                                    // pl rows still point at it.
                                    dataDb.execSql("update sp set code=\"" + AESUtils.encrypt(application.secCode, AESUtils.decrypt(_inputPwd, c.getString(c.getColumnIndex("code")))) + "\" where cid=" + c.getInt(c.getColumnIndex("cid")));
                                }
                                c.close();
                                // The app-wide helper is closed before pm.db is overwritten
                                // beneath it.
                                application.dbHelper.close();
                                // The verified, re-keyed copy replaces pm.db and the scratch file
                                // is removed.
                                fileHelper.copyFile(getDatabasePath("data.db").getPath(), getDatabasePath("pm.db").getPath());
                                fileHelper.deleteFile(getDatabasePath("data.db").getPath());
                                showToast(_this, _this.getString(R.string.restore_succeed_restart_app));
                                // The exit flag is set and the activity finished one second later,
                                // leaving the toast time on screen.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        application.exitFlag = true;
                                        PasswordActivity.this.finish();
                                    }
                                }, 1000);
                            } else {
                                c.close();
                                showToast(_this, _this.getString(R.string.wrong_password));
                            }
                        } else {
                            c.close();
                            // A backup with no auth row cannot be verified, so it is rejected as
                            // invalid.
                            showToast(_this, _this.getString(R.string.file_invalid) + "\n" + sourceFile);
                        }
                    } catch (Exception e) {
                        showToast(_this, _this.getString(R.string.op_failed));
                        // Any failure, including a decrypt error, removes the scratch copy; pm.db
                        // is overwritten only after every re-key step has run.
                        fileHelper.deleteFile(targetFile);
                    } finally {
                        dataDb.close();
                    }
                }
            }
        };
        // The dialog hands the entered text to onRestore.callback; cancelling does nothing
        // further.
        passwordInputDialog = new PasswordInputDialog(_this, onRestore);
        passwordInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        passwordInputDialog.setTitle(_this.getString(R.string.restore_data));
        passwordInputDialog.show();
    }

    /**
     * Public with a View parameter as a layout-declared click handler; checks run in order:
     * current password (change mode only), repeat match, new differs from old.
     */
    public void onPasswordSet(View v) {
        if (!_firstFlag && !((EditText) findViewById(R.id.currentPwdEditText)).getText().toString().equals(application.code)) {
            showToast(_this, _this.getString(R.string.wrong_password));
        } else {
            String _newPassword = ((EditText) findViewById(R.id.pwdEditText)).getText().toString();
            String _repeatPassword = ((EditText) findViewById(R.id.repeatPwdEditText)).getText().toString();
            if (_repeatPassword.equals(_newPassword)) {
                if (!_firstFlag && _newPassword.equals(application.code)) {
                    showToast(_this, _this.getString(R.string.password_must_be_different));
                } else {
                    try {
                        ContentValues values = new ContentValues();
                        // The new password is encrypted under secCode; the same values object is
                        // reused for the auth row below.
                        values.put("code", AESUtils.encrypt(application.secCode, _newPassword));
                        application.dbHelper.insert("sp", values);
                        // The newest sp row is read back as the current cid; for example, with
                        // cids 1 and 2 present the insert yields 3, which becomes application.cid.
                        Cursor c = application.dbHelper.query("select * from sp order by cid desc limit 1");
                        if (c.moveToNext()) {
                            application.cid = c.getInt(c.getColumnIndex("cid"));
                            application.code = _newPassword;
                            c.close();

                            //生成认证通行码
                            if (_firstFlag) {
                                // First run creates the auth row and opens the home screen.
                                application.dbHelper.insert("auth", values);
                                Intent intent = new Intent(this, HomeActivity.class);
                                startActivity(intent);
                            } else {
                                // On change the single auth row (id 1) is overwritten.
                                application.dbHelper.update("auth", values, "id=?", new String[]{"1"});
                                showToast(_this, _this.getString(R.string.op_succeeded));
                            }
                            //更改密码时更新密码列表
                            c = application.dbHelper.query("select t1.pid,t1.name,t1.cid,t1.code,t2.code as code2 from pl t1,sp t2 where t1.chartype=-1 and t1.cid=t2.cid and t1.cid !=" + application.cid);
                            // For each manually entered row (chartype -1) under an older cid: the
                            // joined sp code decrypted with secCode gives that older master
                            // password, which decrypts the row's code; it is re-encrypted with the
                            // new master password and moved to the new cid. A row at cid 2 thus
                            // ends up at cid 3.
                            while (c.moveToNext()) {
                                application.dbHelper.execSql("update pl set cid=" + application.cid + ",code='" + AESUtils.encrypt(application.code, AESUtils.decrypt(AESUtils.decrypt(application.secCode, c.getString(c.getColumnIndex("code2"))), c.getString(c.getColumnIndex("code")))) + "' where pid=" + c.getInt(c.getColumnIndex("pid")));
                            }
                            c.close();
                            // Finishes in both modes; on first run HomeActivity is already
                            // started.
                            finish();
                        } else {
                            c.close();
                            showToast(_this, _this.getString(R.string.op_failed));
                        }
                    } catch (Exception e) {
                        showToast(_this, _this.getString(R.string.op_failed));
                    }
                }
            } else showToast(_this, _this.getString(R.string.pwd_is_differ));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so it does not outlive the activity's window.
        if (passwordInputDialog != null) passwordInputDialog.dismiss();
        if (registerDialog != null) registerDialog.dismiss();
    }
}
