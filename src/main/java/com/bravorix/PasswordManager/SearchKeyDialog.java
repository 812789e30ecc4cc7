/*
 * Collects a search key: a tap on the doSearch button hands the current Editable of keyEditText,
 * not a String, to the DialogListener given at construction.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SearchKeyDialog extends Dialog {
	View.OnClickListener onDoSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Looks the field up on each tap, so it reads whatever text is there at that moment;
			// the listener is not null-checked.
			_mListen.callback(((EditText) findViewById(R.id.keyEditText))
					.getText());
		}
	};

	private Activity context;
	private DialogListener _mListen;

	public SearchKeyDialog(Activity context, DialogListener listen) {
		super(context);
		this.context = context;
		this._mListen = listen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_key);
		findViewById(R.id.doSearch).setOnClickListener(onDoSearch);
	}
}
