// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    /** Told how a share request ended. */
    interface Response {
        void onResponse(BaseResponse response);
    }
}
