/*
 * Help screen that sets the shared header title to the help string, closes itself when the back
 * button is pressed, and loads the help page bundled in the app's assets into a web view.
 */
package com.bravorix.PasswordManager;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		((TextView) findViewById(R.id.headTextView)).setText(getString(R.string.help));
		findViewById(R.id.backImageButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((WebView) findViewById(R.id.helpWebView)).loadUrl("file:///android_asset/help.html");
	}
}
