/*
 * Shows the registration dialog: it inflates the register layout, sizes the window to 80% of
 * screen width, sends the register, cancel and ok buttons to one caller-supplied click listener,
 * and pre-fills the device id field. The caller reads the two public EditText fields from inside
 * that listener, so the fields are usable only after show() has triggered onCreate.
 */
package com.bravorix.PasswordManager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class RegisterDialog extends Dialog {
	Activity context;
	private View.OnClickListener mClickListener;
	public EditText mDeviceIdEditText, mActivateCodeEditText;

	/**
	 * No click listener is stored here, so all three buttons get a null listener and do nothing
	 * when tapped.
	 */
	public RegisterDialog(Activity context) {
		super(context);
		this.context = context;
	}

	public RegisterDialog(Activity context, View.OnClickListener onButtonClick) {
		super(context);
		this.context = context;
		this.mClickListener = onButtonClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Window dialogWindow = this.getWindow();
		WindowManager m = context.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		Point size = new Point();
		d.getSize(size);
		// For example, a 1080-pixel-wide screen gives 864; the height is left at the window's
		// current value.
		p.width = (int) (size.x * 0.8); // 宽度设置为屏幕的0.8
		dialogWindow.setAttributes(p);
		findViewById(R.id.register).setOnClickListener(mClickListener);
		findViewById(R.id.cancel).setOnClickListener(mClickListener);
		findViewById(R.id.ok).setOnClickListener(mClickListener);
		mDeviceIdEditText = (EditText) findViewById(R.id.register_deviceIdEditText);
		mActivateCodeEditText = (EditText) findViewById(R.id.register_activateCodeEditText);

		this.setCancelable(true);
		mDeviceIdEditText.setText(GeneralUtils.getDeviceIdHex());
	}

}
