/*
 * Talks to the sign service to get Alipay order info and starts a payment. The payment runs off
 * the caller's thread.
 */
package com.bravorix.PasswordManager.pay;

import android.os.Handler;
import android.os.HandlerThread;

import com.bravorix.PasswordManager.BaseActivity;
import com.bravorix.PasswordManager.NetworkTool;

public class AliPayUtils {
    private static final String APP_ID = "YOUR_APP_ID";

    /**
     * 构造订单信息
     */
    public static String generateOrderInfo(String device, String productName, double price) {
        // Parameters are appended as-is. A double price such as 9.99 becomes "money=9.99" through
        // Java's string conversion.
        String url = PayConfig.SIGN_URL + "?op=alisign&device=" + device +
                "&goodsname=" + productName + "&money=" + price;

        return NetworkTool.getContent(url);
    }

    /**
     * 调用支付
     */
    public static void startPay(final BaseActivity context, final String device,
                                final String productName, final double price) {
        // A fresh HandlerThread is created per call. Constructing AliPayThread inside the posted
        // Runnable binds its Handler to this thread's Looper.
        HandlerThread payHandlerThread = new HandlerThread("PayHandlerThread");
        payHandlerThread.start();

        Handler mHandler = new Handler(payHandlerThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AliPayThread payThread = new AliPayThread(context, device);
                payThread.start();
            }
        });
    }
}
