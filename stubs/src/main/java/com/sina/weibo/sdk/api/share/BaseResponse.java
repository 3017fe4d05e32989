// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    /** 0 when the share went through. */
    public int errCode;
}
