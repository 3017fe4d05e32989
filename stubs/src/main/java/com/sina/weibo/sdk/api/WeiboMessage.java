// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.api;

/** What a share request carries. */
public class WeiboMessage {
    public WebpageObject mediaObject;
}
