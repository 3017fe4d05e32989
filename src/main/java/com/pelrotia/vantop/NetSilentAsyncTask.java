package com.pelrotia.vantop;

import android.content.Context;

import roboguice.util.Ln;

/**
 * A background call without progress HUD or error toast; subclasses handle onSuccess themselves.
 */
public abstract class NetSilentAsyncTask<T> extends NetAsyncTask<T> {

    protected NetSilentAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void showProgress() {
    }

    @Override
    protected void onThrowable(Throwable t) throws RuntimeException {
        Ln.e(t);
    }
}
