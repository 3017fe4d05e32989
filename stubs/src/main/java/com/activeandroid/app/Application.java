// Stand-in for ActiveAndroid's application class (com.activeandroid.app.Application), which the
// manifest names: it opens the object store when the app's process starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
