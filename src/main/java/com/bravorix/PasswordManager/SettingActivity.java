/*
 * Drives the settings screen: four switches mirror and update flags on the shared application
 * object, and button handlers open the password, pattern and help screens, run an update check on
 * a background thread, and back up or restore the password database through a password dialog.
 * Backup copies pm.db to a temporary data.db, re-encrypts its codes with the login password and
 * copies that file to external storage. Restore reverses those steps and overwrites pm.db. Restore
 * is gated behind registration, which is checked before the password dialog opens.
 */
package com.bravorix.PasswordManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bravorix.PasswordManager.helper.DBHelper;
import com.bravorix.PasswordManager.helper.FileHelper;
import com.bravorix.PasswordManager.pattern.PatternActivity;
import com.bravorix.PasswordManager.pay.PayUtils;
import com.bravorix.PasswordManager.update.UpdateApplication;

import java.io.File;

public class SettingActivity extends BaseActivity {
	/**
	 * Set while onStart and onResume push stored values into the switches, so the change listeners
	 * ignore those programmatic setChecked calls instead of saving them back or launching
	 * PatternActivity.
	 */
	private boolean blockCheckListener = false;
	/**
	 * Reused for both backup and restore; kept as a field so the callbacks can cancel it and
	 * onDestroy can dismiss it.
	 */
	private PasswordInputDialog passwordInputDialog;
	/**
	 * Bound to the looper of the latest HandlerThread made by onSettingUpdate; null until the
	 * first update check.
	 */
	private Handler mHandler;
	/**
	 * Runs on that background looper; if fetching update info fails it shows an unavailable
	 * notice, otherwise it starts the update.
	 */
	Runnable checkUpdate = new Runnable() {
		public void run() {
			if (UpdateApplication.getUpdateInfo(_this))
				UpdateApplication.newUpdate(_this);
			else
				showToast(_this, _this.getString(R.string.update_unvalidable));
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		TextView headTextView = (TextView) findViewById(R.id.headTextView);
		headTextView.setText(getString(R.string.setting));
		ImageButton backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		backImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View arg0) {
				_this.finish();
			}
		});

		Switch s = (Switch) findViewById(R.id.gestureSwitch);
		s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!blockCheckListener) {
					// Turning gesture on starts PatternActivity to record a pattern; turning it
					// off clears patternCode, and an empty patternCode is what onStart reads as
					// gesture unlock being off.
					if (isChecked) {
						Intent i = new Intent(_this, PatternActivity.class);
						_this.startActivity(i);
					} else {
						application.setPatternCode("");
					}
				}
			}
		});

		s = (Switch) findViewById(R.id.showDirectlySwitch);
		s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!blockCheckListener) {
					application.setShowPwdDirectly(isChecked);
				}
			}
		});

		s = (Switch) findViewById(R.id.destoryIfFailedSwitch);

		s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!blockCheckListener) {
					application.setDestroyIfFailed(isChecked);
				}
			}
		});

		s = (Switch) findViewById(R.id.autoBackupSwitch);

		s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!blockCheckListener) {
					application.setAutoBackup(isChecked);
				}
			}
		});
	}

	public void onStart() {
		super.onStart();
		// Without this guard, checking the gesture switch for a stored pattern would relaunch
		// PatternActivity every time the screen starts.
		blockCheckListener = true;
		Switch s = (Switch) findViewById(R.id.gestureSwitch);
		s.setChecked(!application.patternCode.isEmpty());
		s = (Switch) findViewById(R.id.showDirectlySwitch);
		s.setChecked(application.showPwdDirectly);
		s = (Switch) findViewById(R.id.destoryIfFailedSwitch);
		s.setChecked(application.destroyIfFailed);
		s = (Switch) findViewById(R.id.autoBackupSwitch);
		s.setChecked(application.autoBackup);

		blockCheckListener = false;
	}

	public void onResume() {
		super.onResume();
		// Repeats the onStart sync so changes made on another screen, such as a pattern saved in
		// PatternActivity, appear on return.
		blockCheckListener = true;
		Switch s = (Switch) findViewById(R.id.gestureSwitch);
		s.setChecked(!application.patternCode.isEmpty());
		s = (Switch) findViewById(R.id.showDirectlySwitch);
		s.setChecked(application.showPwdDirectly);
		s = (Switch) findViewById(R.id.destoryIfFailedSwitch);
		s.setChecked(application.destroyIfFailed);
		s = (Switch) findViewById(R.id.autoBackupSwitch);
		s.setChecked(application.autoBackup);
		blockCheckListener = false;
	}

	public void onSettingPassword(View v) {
		Intent i = new Intent(SettingActivity.this, PasswordActivity.class);
		startActivity(i);
	}

	public void onSettingPattern(View v) {
		// Editing needs an existing pattern; otherwise a notice is shown and PatternActivity is
		// started with edit=true as an intent extra only when one exists.
		if (application.patternCode.isEmpty()) {
			showToast(_this, _this.getString(R.string.pattern_must_be_enable));
		} else {
			Intent i = new Intent(SettingActivity.this, PatternActivity.class);
			i.putExtra("edit", true);
			startActivity(i);
		}
	}

	public void onSettingUpdate(View v) {
		// Quits the previous looper first so repeated taps don't leave idle HandlerThreads
		// running; quitSafely still lets a check that is already due finish.
		if (mHandler != null) {
			mHandler.getLooper().quitSafely();
		}
		HandlerThread thread = new HandlerThread("UpdateHandlerThread");
		thread.start();
		mHandler = new Handler(thread.getLooper());
		mHandler.post(checkUpdate);
	}

	public void onSettingBackup(View v) {
		DialogListener onDoBackup = new DialogListener() {
			public void callback(Object ret) {
				// The typed text must equal application.code exactly; otherwise nothing is copied.
				if (ret.toString().equals(application.code)) {
					passwordInputDialog.cancel();
					FileHelper fh = new FileHelper(_this, "pmm");
					// Works on a copy so pm.db itself is not modified by the re-encryption below.
					fh.copyFile(getDatabasePath("pm.db").getPath(),
							getDatabasePath("data.db").getPath());
					DBHelper dataDb = new DBHelper(_this, "data.db");
					try {
						// The auth row becomes the login password encrypted with itself; restore
						// later recomputes the same value from the typed password to check it.
						dataDb.execSql("update auth set code=\"" + AESUtils.encrypt(application.code, application.code)
								+ "\"");
						Cursor c = dataDb.queryAll("sp");
						while (c.moveToNext()) {
							// Each sp code, matched by its cid, is decrypted with secCode and
							// encrypted again with the login password, so the backup is tied to
							// that password rather than to secCode.
							dataDb.execSql("update sp set code=\""
									+ AESUtils.encrypt(application.code,
											AESUtils.decrypt(application.secCode, c.getString(c.getColumnIndex("code"))))
									+ "\" where cid=" + c.getInt(c.getColumnIndex("cid")));
						}
						c.close();
					} catch (Exception e) {
						showToast(_this, _this.getString(R.string.op_failed));
						fh.deleteFile(getDatabasePath("data.db").getPath());
						return;
					} finally {
						dataDb.close();
					}
					// Runs only after finally has closed dataDb, so the copied file holds every
					// update; the temporary data.db is removed afterwards.
					fh.copyFile(getDatabasePath("data.db").getPath(),
							fh.getSDFilePath("data.backup"));
					fh.deleteFile(getDatabasePath("data.db").getPath());
					showToast(_this, _this.getString(R.string.backup_succeed) + "\n" + fh.getSDFilePath("data.backup"));
				} else {
					showToast(_this, _this.getString(R.string.wrong_password));
				}
			}
		};

		passwordInputDialog = new PasswordInputDialog(_this, onDoBackup);
		passwordInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
			}
		});
		passwordInputDialog.setTitle(_this.getString(R.string.backup_data));
		passwordInputDialog.show();
	}

	public void onSettingRestore(View v) {
		// Unregistered users get a prompt, and a successful activation in registerOnClick goes
		// straight on to doRestoreData.
		if (checkRegister()) {
			doRestoreData();
		} else {
			// 提示对话框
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

	private void doRestoreData() {
		DialogListener onRestore = new DialogListener() {
			public void callback(Object ret) {
				String _inputPwd = ret.toString();
				// The dialog is cancelled before any check, so after a wrong password the user has
				// to start restore again.
				passwordInputDialog.cancel();
				FileHelper fh = new FileHelper(_this, "pmm");
				String s = fh.getSDFilePath("data.backup");
				// Stops before touching data.db when no backup exists on external storage.
				if (!new File(s).exists()) {
					showToast(_this, _this.getString(R.string.file_not_exists) + "\n" + s);
					return;
				}
				fh.copyFile(s, getDatabasePath("data.db").getPath());
				DBHelper dataDb = new DBHelper(_this, "data.db");
				try {
					// Rebuilds the value onSettingBackup stored in auth; a match shows the typed
					// password is the one the backup was made with.
					String codeOfInput = AESUtils.encrypt(_inputPwd, _inputPwd);
					Cursor c = dataDb.queryAll("auth");
					// An empty auth table means the file is not a usable backup.
					if (c.moveToNext()) {
						if (codeOfInput.equals(c.getString(c.getColumnIndex("code")))) {
							c.close();
							// Reverses the backup: auth and each sp code are re-encrypted with
							// secCode passed where the backup passed the password, and each sp
							// code is decrypted with the typed password.
							dataDb.execSql("update auth set code=\""
									+ AESUtils.encrypt(application.secCode, _inputPwd) + "\"");
							c = dataDb.queryAll("sp");
							while (c.moveToNext()) {
								dataDb.execSql("update sp set code=\""
										+ AESUtils.encrypt(application.secCode, AESUtils.decrypt(_inputPwd, c.getString(c.getColumnIndex("code"))))
										+ "\" where cid=" + c.getInt(c.getColumnIndex("cid")));
							}
							c.close();
							// The live database helper is closed before pm.db is overwritten, and
							// the success toast asks for an app restart.
							application.dbHelper.close();
							fh.copyFile(getDatabasePath("data.db").getPath(),
									getDatabasePath("pm.db").getPath());
							fh.deleteFile(getDatabasePath("data.db").getPath());
							showToast(_this, _this.getString(R.string.restore_succeed_restart_app));
							// Waits 1000 ms so the success toast can show, then sets exitFlag and
							// finishes this screen.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									application.exitFlag = true;
									finish();
								}
							}, 1000);
						} else {
							c.close();
							showToast(_this, _this.getString(R.string.wrong_password));
						}
					} else {
						c.close();
						showToast(_this, _this.getString(R.string.file_invalid) + "\n" + s);
					}
				} catch (Exception e) {
					// Any exception deletes the temporary copy; pm.db is untouched because it is
					// overwritten only after every row has been rewritten.
					showToast(_this, _this.getString(R.string.op_failed));
					fh.deleteFile(getDatabasePath("data.db").getPath());
				} finally {
					dataDb.close();
				}
			}
		};

		passwordInputDialog = new PasswordInputDialog(_this, onRestore);
		passwordInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
			}
		});
		passwordInputDialog.setTitle(_this.getString(R.string.restore_data));
		passwordInputDialog.show();
	}

	public void onSettingHelp(View v) {
		Intent i = new Intent(SettingActivity.this, HelpActivity.class);
		startActivity(i);
	}

	public void onSettingFuture(View v) {
		showToast(_this, R.string.on_future);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialogs so they don't outlive the activity, and stops the update
		// thread, dropping a check that has not started.
		if (passwordInputDialog != null) {
			passwordInputDialog.dismiss();
		}
		if (registerDialog != null) {
			registerDialog.dismiss();
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(checkUpdate);
			mHandler.getLooper().quitSafely();
		}
	}

	private RegisterDialog registerDialog;
	/**
	 * Shared by all three RegisterDialog buttons, told apart by view id.
	 */
	private View.OnClickListener registerOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				// Activation succeeds only when the typed code equals
				// GeneralUtils.getActivateCode(); the code is then saved and the restore flow
				// resumes.
				if (registerDialog.mActivateCodeEditText.getText().toString().equals(GeneralUtils.getActivateCode())) {
					saveRegister(registerDialog.mActivateCodeEditText.getText().toString());
					registerDialog.dismiss();
					showToast(_this, R.string.register_succeed);
					doRestoreData();
				} else {
					showToast(_this, R.string.register_fail);
				}
				break;
			case R.id.register:
				// Hands the device id to PayUtils to start registration and closes the dialog.
				String _device = GeneralUtils.getDeviceIdHex();
				PayUtils.startCheckRegister(_this, _device);
				registerDialog.dismiss();
				break;
			case R.id.cancel:
				registerDialog.dismiss();
				break;
			default:
				registerDialog.dismiss();
			}
		}
	};

}
