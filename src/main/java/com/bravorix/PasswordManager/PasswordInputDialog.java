/*
 * Asks for a password in a dialog and passes the typed text to the caller's DialogListener when
 * the doGet button is pressed. The dialog does not close itself.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class PasswordInputDialog extends Dialog {

    private Activity context;
    private DialogListener _mListen;

    public PasswordInputDialog(Activity context, DialogListener mListen) {
        super(context);
        this.context = context;
        this._mListen = mListen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_input);
        findViewById(R.id.doGet).setOnClickListener(onOk);
    }

    View.OnClickListener onOk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The callback receives the Editable returned by keyEditText.getText(), not a String,
            // and it runs again on each press.
            _mListen.callback(((EditText) PasswordInputDialog.this.findViewById(R.id.keyEditText)).getText());
        }
    };
}
