package com.bravorix.PasswordManager.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravorix.PasswordManager.R;

public class DialogUtil {

	/**
	 * An alert with the message and OK; with finish set, OK also closes the activity.
	 */
	public static void showDialog(final Activity activity, String message, final boolean finish) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before finish() so that it does not outlive the
						// activity's window.
						dialog.dismiss();
						if (finish) {
							activity.finish();
						}
					}
				})
				.show();
	}
}
