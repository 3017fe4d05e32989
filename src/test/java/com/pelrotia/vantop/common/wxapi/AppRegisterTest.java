/*
 * Sends the WeChat refresh broadcast to the application and checks, through the static list that
 * WXAPIFactory keeps, that the app registered exactly one app id in reply. The list is cleared
 * first because it is static, and idling the main looper delivers the broadcast before the check.
 */
package com.pelrotia.vantop.common.wxapi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * WeChat's refresh broadcast registers the app with WeChat (the SDK stand-in records it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

    @Test
    public void weChatsBroadcastRegistersTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        WXAPIFactory.registeredAppIds.clear();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("YOUR_WECHAT_APP_ID"), WXAPIFactory.registeredAppIds);
    }
}
