// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.api;

/** A web page to share. */
public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String defaultText;
}
