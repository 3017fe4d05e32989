// Stand-in for the WeChat SDK in the package the app imports (com.tencent.mm.sdk.openapi; the served
// SDK has moved to another): see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /** Registers the app id with WeChat. */
    boolean registerApp(String appId);

    /** Sends a request (a message to a chat or the friends' circle) to WeChat. */
    boolean sendReq(SendMessageToWX.Req req);
}
