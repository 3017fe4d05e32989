// Stand-in for the WeChat SDK in the package the app imports (com.tencent.mm.sdk.openapi; the served
// SDK has moved to another): there is no WeChat client here, so a registration ends in this stand-in,
// recorded in registeredAppIds, and so does a send, recorded in sentRequests.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {

    /** Every app id registered, oldest first. */
    public static final List<String> registeredAppIds = new CopyOnWriteArrayList<String>();

    /** Every request sent, oldest first. */
    public static final List<SendMessageToWX.Req> sentRequests = new CopyOnWriteArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                String registered = id != null ? id : appId;
                if (registered == null || registered.length() == 0) {
                    return false;
                }
                registeredAppIds.add(registered);
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                sentRequests.add(req);
                return true;
            }
        };
    }
}
