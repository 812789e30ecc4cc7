/*
 * Asks the sign service whether the device is registered. The reply is handled on the Looper that
 * constructed this object: "ok" saves the activation code, and any other reply starts an Alipay
 * payment.
 */
package com.bravorix.PasswordManager.pay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.bravorix.PasswordManager.BaseActivity;
import com.bravorix.PasswordManager.GeneralUtils;

public class CheckPayThread extends Thread {
    private BaseActivity _context;
    private String _device;

    public CheckPayThread(BaseActivity context, String device) {
        _context = context;
        _device = device;
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the exact text "ok" counts as registered. Any other response, including an
            // error body, leads to a new payment.
            if (msg.obj.toString().equals("ok")) {
                _context.saveRegister(GeneralUtils.getActivateCode());
            } else {
                AliPayUtils.startPay(_context, _device, "PasswordManager", 9.99);
            }
        }
    };

    @Override
    public void run() {
        Message m = new Message();
        m.obj = PayUtils.checkRegister(_device, "PasswordManager");
        messageHandler.sendMessage(m);
    }
}
