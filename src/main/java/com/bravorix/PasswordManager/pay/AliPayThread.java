/*
 * Runs one payment on its own thread. It fetches signed order info from the sign service, passes
 * it to the Alipay SDK's PayTask.payV2, and posts the result map to mHandler as an SDK_PAY_FLAG
 * message. The handler shows a toast. On status "9000" it also calls PayUtils.startRegister for
 * the device, with the same product name and 9.99 price used for the order. run only ever sends
 * SDK_PAY_FLAG, so the SDK_AUTH_FLAG branch is not reached from this class.
 */
package com.bravorix.PasswordManager.pay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AuthResult;
import com.alipay.sdk.pay.PayResult;
import com.bravorix.PasswordManager.BaseActivity;

import java.util.Map;

/**
 * <p>简介：支付宝支付 线程类 </p>
 */

public class AliPayThread extends Thread {

    private BaseActivity mContext;
    private String _device;
    /**
     * Message codes that tell handleMessage which kind of result map msg.obj holds.
     */
    private final int SDK_PAY_FLAG = 1;
    private final int SDK_AUTH_FLAG = 2;
    /**
     * Built during field initialisation, so it binds to the Looper of the thread that constructs
     * this object. AliPayUtils.startPay constructs it on its PayHandlerThread, so handleMessage
     * and its toasts run there, not on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
                        // 向服务器请求注册信息
                        PayUtils.startRegister(_device, "PasswordManager", 9.99);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // 获取alipay_open_id，调支付时作为参数extern_token 的value 传入，则支付账户为该授权账户
                        Toast.makeText(mContext,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(mContext,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public AliPayThread(BaseActivity context, String device) {
        mContext = context;
        _device = device;
    }

    @Override
    public void run() {
        // payV2 blocks until the SDK returns, which is why it runs inside this thread's run
        // method.
        PayTask alipay = new PayTask(mContext);
        // 参数：订单信息 +摘要 (由服务端提供)
        String yourAPI = AliPayUtils.generateOrderInfo(_device, "PasswordManager", 9.99);
        Map<String, String> result = alipay.payV2(yourAPI, true);
        // The result is handed across threads as a message rather than processed here.
        Message msg = new Message();
        msg.what = SDK_PAY_FLAG;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }
}
