// Stand-in for ShareSDK's entry point: there is no sharing service to start or stop.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /**
     * Does nothing here, unlike ShareSDK, which initialises its service.
     */
    public static void initSDK(Context context, String appKey) {
    }

    public static void stopSDK(Context context) {
    }
}
