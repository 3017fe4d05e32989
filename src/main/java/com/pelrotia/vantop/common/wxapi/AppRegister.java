/*
 * Broadcast receiver that creates a WeChat SDK API instance for each broadcast it receives and
 * registers the app under a fixed app id.
 */
package com.pelrotia.vantop.common.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        
        // 将该app注册到微信
         final IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
         wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

}
