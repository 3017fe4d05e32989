// Stand-in for the Weibo share SDK (com.sina.weibo.sdk), which no registry serves; see WeiboShareSDK.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    /** A new unique id: 32 hex digits. */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
