// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    /** Tells one request from another. */
    public String transaction;
}
