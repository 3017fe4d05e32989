package com.pelrotia.vantop;

import android.content.Context;

import java.util.Map;

/**
 * A call whose reply is a JSON map: success gets it unless it is missing or its _code is an
 * error, which goes to handlerServerError instead.
 */
public abstract class NetMapAsyncTask<T extends Map> extends NetAsyncTask<T> {

    protected NetMapAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onSuccess(T t) throws Exception {
        if (handlerServerError(t)) {
            success(t);
        }
    }

    protected abstract void success(T t) throws Exception;
}
