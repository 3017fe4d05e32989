// Stand-in for the WeChat SDK in the package the app imports (com.tencent.mm.sdk.openapi): a text
// message's content; see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
    public final String text;

    public WXTextObject(String text) {
        this.text = text;
    }
}
