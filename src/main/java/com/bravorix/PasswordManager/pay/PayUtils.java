/*
 * Builds op-based query URLs against PayConfig.SIGN_URL for registering a device and checking its
 * registration. The start methods move the network work off the caller's thread through a new
 * HandlerThread.
 */
package com.bravorix.PasswordManager.pay;

import android.os.Handler;
import android.os.HandlerThread;

import com.bravorix.PasswordManager.BaseActivity;
import com.bravorix.PasswordManager.NetworkTool;

public class PayUtils {
    private static String sendRegister(String device, String productName, double money) {
        String url = PayConfig.SIGN_URL + "?op=register&device=" + device +
                "&goodsname=" + productName + "&money=" + money;

        return NetworkTool.getContent(url);
    }

    /**
     * Fire-and-forget: the server's reply from sendRegister is discarded, so the caller never
     * learns whether registration succeeded.
     */
    public static void startRegister(final String device, final String productName, final double money) {
        HandlerThread registerHandlerThread = new HandlerThread("RegisterHandlerThread");
        registerHandlerThread.start();

        Handler mHandler = new Handler(registerHandlerThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendRegister(device, productName, money);
            }
        });
    }

    /**
     * Blocking network call. It returns the raw response text, which CheckPayThread compares with
     * "ok".
     */
    public static String checkRegister(String device, String productName) {
        String url = PayConfig.SIGN_URL + "?op=check&device=" + device +
                "&goodsname=" + productName;

        return NetworkTool.getContent(url);
    }

    /**
     * Constructing CheckPayThread inside the posted Runnable binds its message handler to this
     * HandlerThread's Looper. That is where the saveRegister or startPay decision then runs.
     */
    public static void startCheckRegister(final BaseActivity context, final String device) {
        HandlerThread registerHandlerThread = new HandlerThread("CheckPayHandlerThread");
        registerHandlerThread.start();

        Handler mHandler = new Handler(registerHandlerThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CheckPayThread registerThread = new CheckPayThread(context, device);
                registerThread.start();
            }
        });
    }
}
