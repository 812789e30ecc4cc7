/*
 * Fetches version JSON from the sign server's version query. It stores the reply's download URL in
 * a static field and reports whether the server's versionCode is above the installed one.
 * newUpdate then shows a dialog on the UI thread whose download button opens that stored URL, so
 * getUpdateInfo has to run first.
 */
package com.bravorix.PasswordManager.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bravorix.PasswordManager.NetworkTool;
import com.bravorix.PasswordManager.R;
import com.bravorix.PasswordManager.pay.PayConfig;

import org.json.JSONObject;

/**
 * Asks the product's server for the newest version; both methods run on a background thread.
 */
public class UpdateApplication {
	/**
	 * Shared between the two methods; it stays "" until a reply with a url has been read.
	 */
	private static String downloadUrl = "";

	public static boolean getUpdateInfo(Activity activity) {
		try {
			// NetworkTool returns "" on any failure, which the JSONObject constructor rejects, so
			// a failed fetch lands in the catch and yields false.
			JSONObject info = new JSONObject(NetworkTool.getContent(PayConfig.SIGN_URL + "?op=version"));
			// The URL is stored before the comparison, so it changes even when the server's
			// version is not newer.
			downloadUrl = info.getString("url");
			// A server versionCode of 2 against an installed 1 gives true; equal codes give false.
			return info.getInt("versionCode") > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return false;
		}
	}

	public static void newUpdate(final Activity activity) {
		// The dialog is posted to the UI thread because both methods are called from a background
		// thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.update_app_title)
						.setMessage(R.string.update_app_message)
						.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
							}
						})
						.setNegativeButton(R.string.update_skip, null)
						.show();
			}
		});
	}
}
