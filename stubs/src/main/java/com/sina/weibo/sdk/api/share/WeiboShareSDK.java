// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves: there is no Weibo
// client to hand a share to, so a share ends here, recorded in sentRequests once the app is registered.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboShareSDK {

    /** Every request sent, oldest first. */
    public static final List<BaseRequest> sentRequests = new CopyOnWriteArrayList<BaseRequest>();

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = appKey != null && appKey.length() > 0;
                return registered;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                if (registered) {
                    sentRequests.add(request);
                }
                return registered;
            }
        };
    }
}
