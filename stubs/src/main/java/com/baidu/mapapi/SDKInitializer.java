// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: it keeps the application
// context the SDK is started with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
