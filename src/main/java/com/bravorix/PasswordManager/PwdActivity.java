/*
 * Adds or edits a single pl entry. The intent supplies the layout through "v" and the entry id
 * through "id", where 0 means a new entry. Editing decrypts the stored code with the master
 * password into both password fields. Saving encrypts with the master password, tags the row with
 * the current cid, records char set and length from the generator or -1 and 0 when it was never
 * opened, and stores the creation time and location or -999.0 without a fix; edits first copy the
 * old row into ph. The generator derives a password from the flag encrypted under the master
 * password, and a two-step guide is shown once per install.
 */
package com.bravorix.PasswordManager;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.qqtheme.framework.picker.OptionPicker;

import com.bravorix.PasswordManager.guide.GuideAlign;
import com.bravorix.PasswordManager.guide.GuideHelper;
import com.bravorix.PasswordManager.guide.GuideItem;
import com.bravorix.PasswordManager.guide.GuideListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PwdActivity extends BaseActivity implements GuideListener {
    /**
     * Cached group names, filled from the database on the first picker use only.
     */
    private List<String> _groups = new ArrayList<>();
    /**
     * pid of the entry being edited; 0 means adding.
     */
    private int _id = 0;
    /**
     * Non-null once the generator has been opened, after which onOk records its char set and
     * length even if the password was typed by hand.
     */
    private GeneratePwd generatePwdDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Falls back to the add layout when no "v" extra is given.
        this.setContentView(intent.getIntExtra("v", R.layout.addpwd));

        _id = intent.getIntExtra("id", 0);

        TextView headTextView = (TextView) findViewById(R.id.headTextView);
        ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _this.finish();
            }
        });

        if (_id > 0) {
            try {
                headTextView.setText(R.string.edit_pwd);
                String query = "select * from pl where pid=" + _id;
                Cursor c = application.dbHelper.query(query);
                if (c.moveToNext()) {
                    ((EditText) findViewById(R.id.flagEditText)).setText(c.getString(c.getColumnIndex("name")));
                    ((EditText) findViewById(R.id.groupEditText)).setText(c.getString(c.getColumnIndex("tag")));
                    // Decryption failure with the current master password is caught below and
                    // shown as a load error.
                    String _password = AESUtils.decrypt(application.code, c.getString(c.getColumnIndex("code")));
                    ((EditText) findViewById(R.id.pwdEditText)).setText(_password);
                    ((EditText) findViewById(R.id.repeatPwdEditText)).setText(_password);
                }
                c.close();
            } catch (Exception e) {
                this.showToast(_this, _this.getString(R.string.load_data_failed));
            }
        } else {
            headTextView.setText(R.string.add_pwd);
        }

        this.showGuide();
    }

    private void showGuide() {
        if (!application.sharedPreferences.getBoolean("Pwd_Guide_Showed", false)) {
            GuideHelper guideHelper = new GuideHelper(this,this);
            guideHelper.Translate_Time = 100;
            // Guide points are fixed pixel positions; the edit layout places both targets 60 lower
            // (310 and 370 against 250 and 310).
            if(_id>0){
                guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(600, 310), GuideAlign.TopRight, this.getString(R.string.guide_group)));
                guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(600, 370), GuideAlign.TopRight, this.getString(R.string.guide_generator)));
            }else {
                guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(600, 250), GuideAlign.TopRight, this.getString(R.string.guide_group)));
                guideHelper.GuideList.add(new GuideItem(R.drawable.guide_bg, R.drawable.guide_button, new Point(600, 310), GuideAlign.TopRight, this.getString(R.string.guide_generator)));
            }
            guideHelper.startGuide();
        }
    }

    @Override
    public void guideCallback() {
        // Marks the guide as shown so showGuide skips it next time; commit writes synchronously.
        SharedPreferences.Editor editor = application.sharedPreferences.edit();
        editor.putBoolean("Pwd_Guide_Showed",true);
        editor.commit();
    }

    /**
     * The default group is placed first, followed by the distinct stored tags in sorted order.
     */
    private void getGroups() {
        if (_groups.isEmpty()) {
            _groups.add(this.getString(R.string.default_group));
            Cursor c = application.dbHelper.query("select distinct tag from pl order by tag");
            while (c.moveToNext()) {
                _groups.add(c.getString(c.getColumnIndex("tag")));
            }
            c.close();
        }
    }

    public void onPwdGroupPicker(View v) {
        this.getGroups();
        OptionPicker picker = new OptionPicker(this, _groups);
        picker.setCanceledOnTouchOutside(false);
        picker.setDividerRatio(0.0f);
        picker.setShadowColor(Color.RED, 40);
        // Preselects the entry right after the default group.
        picker.setSelectedIndex(1);
        picker.setCycleDisable(true);
        picker.setTextSize(11);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
                EditText _g = (EditText) findViewById(R.id.groupEditText);
                _g.setText(item);
            }
        });
        picker.show();
    }

    public void onPwdGeneratePwdClick(View v) {
        // The flag is the generator's input, so it must be non-blank first.
        if (((EditText) findViewById(R.id.flagEditText)).getText().toString().trim().isEmpty()) {
            showToast(_this, _this.getString(R.string.flag_is_empty));
        } else {
            generatePwdDialog = new GeneratePwd(this, onGeneratePwdOkClick);
            generatePwdDialog.setTitle(this.getString(R.string.auto_generate_pwd));
            generatePwdDialog.show();
        }
    }

    private View.OnClickListener onGeneratePwdOkClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok:
                    // Maps the checked radio button to a CharSet; when none of the first three is
                    // checked, Any is used.
                    if (generatePwdDialog.numberRadioButton.isChecked())
                        generatePwdDialog.charSet = CharSet.Numbers;
                    else if (generatePwdDialog.numberAndLowcaseRadioButton.isChecked())
                        generatePwdDialog.charSet = CharSet.LowcaseAndNumbers;
                    else if (generatePwdDialog.numberAndLettleRadioButton.isChecked())
                        generatePwdDialog.charSet = CharSet.LetterAndNumbers;
                    else
                        generatePwdDialog.charSet = CharSet.Any;
                    try {
                        // A blank or non-numeric length throws here and is caught below, so the
                        // fields stay unchanged.
                        generatePwdDialog.pwdLength = Integer.parseInt(generatePwdDialog.lengthTextEdit.getText().toString());
                        // Output depends only on master password, flag, char set and length, so
                        // the same inputs always regenerate the same password.
                        String code = GeneralUtils.format(
                                AESUtils.encrypt(application.code,
                                        ((EditText) findViewById(R.id.flagEditText)).getText().toString()),
                                generatePwdDialog.charSet,
                                generatePwdDialog.pwdLength);
                        ((EditText) findViewById(R.id.pwdEditText)).setText(code);
                        ((EditText) findViewById(R.id.repeatPwdEditText)).setText(code);
                    } catch (Exception e) {
                        showToast(_this, _this.getString(R.string.generator_failed));
                    }
                    // hide rather than dismiss keeps the dialog's choices for onOk, which
                    // dismisses it after saving.
                    generatePwdDialog.hide();
                    break;
            }
        }
    };

    public void onOk(View v) {
        // Editing requires re-entering the master password in passwordEditText.
        if (_id > 0 && !((EditText) findViewById(R.id.passwordEditText)).getText().toString().equals(application.code)) {
            showToast(_this, _this.getString(R.string.pwd_is_invalid));
        } else {
            String flag = ((EditText) findViewById(R.id.flagEditText)).getText().toString();
            String group = ((EditText) findViewById(R.id.groupEditText)).getText().toString();
            String code = ((EditText) findViewById(R.id.pwdEditText)).getText().toString();
            String reCode = ((EditText) findViewById(R.id.repeatPwdEditText)).getText().toString();
            if (code.length() <= 0) {
                showToast(_this, _this.getString(R.string.pwd_is_invalid));
            } else if (code.length() > 0 && code.equals(reCode)) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("name", flag);
                    values.put("tag", group);
                    values.put("cid", application.cid);
                    if (generatePwdDialog != null) {
                        values.put("chartype", generatePwdDialog.charSet.ordinal());
                        values.put("len", generatePwdDialog.pwdLength);
                    } else {
                        values.put("chartype", -1);
                        values.put("len", 0);
                    }
                    values.put("code", AESUtils.encrypt(application.code, code));
                    values.put("createtime", new Date().getTime());
                    // Coordinates are stored only when the location helper's Type is positive and
                    // it holds a current fix.
                    if (application.locationHelper.Type > 0) {
                        if (application.locationHelper.Current != null) {
                            values.put("lng", application.locationHelper.Current.getLongitude());
                            values.put("lat", application.locationHelper.Current.getLatitude());
                        } else {
                            values.put("lng", -999.0);
                            values.put("lat", -999.0);
                        }
                    } else {
                        values.put("lng", -999.0);
                        values.put("lat", -999.0);
                    }
                    if (_id > 0) {
                        //保存历史密码
                        String query = "insert into ph (pid,name,cid,chartype,len,code,createtime) select pid,name,cid,chartype,len,code,createtime from pl where pid=" + _id;
                        // The current row is copied into ph before being overwritten, so history
                        // keeps its old ciphertext and cid.
                        application.dbHelper.execSql(query);
                        application.dbHelper.update("pl", values, "pid=?", new String[]{"" + _id});
                    } else {
                        application.dbHelper.insert("pl", values);
                    }
                    // Tells the main screen its list must be reloaded.
                    application.reloadFlag = true;
                    if (generatePwdDialog != null) generatePwdDialog.dismiss();
                    finish();
                } catch (Exception e) {
                    if (_id > 0) this.showToast(_this, _this.getString(R.string.edit_pwd_failed));
                    else this.showToast(_this, _this.getString(R.string.add_pwd_failed));
                }
            } else {
                showToast(_this, _this.getString(R.string.pwd_is_differ));
            }
        }
    }
}
