// Stand-in for aSmack's SmackAndroid, which no registry serves: the handle an Android app takes before
// using Smack. Here it loads Smack 4.0.7's configuration and initialisers (smack-config.xml); Smack
// needs nothing from the Context on a JVM.
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    /** Initialises Smack once and returns the shared handle. */
    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            SmackConfiguration.getVersion();
            instance = new SmackAndroid();
        }
        return instance;
    }

    /** Releases the handle; the next init takes a new one. */
    public void onDestroy() {
        synchronized (SmackAndroid.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
