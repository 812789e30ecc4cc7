/*
 * Dialog whose layout offers radio buttons for the character set and a field for the length.
 * onCreate looks these views up into public fields, so they stay null until the dialog is first
 * shown. The caller's listener reads them when OK is pressed.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Dialog that picks a character set and a length for a generated password; the listener reads
 * them on R.id.ok.
 */
public class GeneratePwd extends Dialog {
	private View.OnClickListener mClickListener;
	public RadioButton numberRadioButton, numberAndLowcaseRadioButton, numberAndLettleRadioButton;
	public EditText lengthTextEdit;
	public CharSet charSet;
	public int pwdLength;

	public GeneratePwd(Activity context, View.OnClickListener onButtonClick) {
		super(context);
		this.mClickListener = onButtonClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generatepwd);
		numberRadioButton = (RadioButton) findViewById(R.id.numberRadioButton);
		numberAndLowcaseRadioButton = (RadioButton) findViewById(R.id.numberAndLowcaseRadioButton);
		numberAndLettleRadioButton = (RadioButton) findViewById(R.id.numberAndLettleRadioButton);
		lengthTextEdit = (EditText) findViewById(R.id.lengthTextEdit);
		// Only the OK button gets the listener passed to the constructor; the radio buttons and
		// the length field have no listener of their own.
		findViewById(R.id.ok).setOnClickListener(mClickListener);
	}
}
