// Stand-in for the WeChat SDK in the package the app imports (com.tencent.mm.sdk.openapi): the message
// a request carries; see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public final WXTextObject mediaObject;

    public WXMediaMessage(WXTextObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
