// Stand-in for the WeChat SDK in the package the app imports (com.tencent.mm.sdk.openapi): a request
// to send a message to WeChat, to a chat (session) or the friends' circle (timeline); see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
