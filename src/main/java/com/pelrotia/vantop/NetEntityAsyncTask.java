package com.pelrotia.vantop;

import android.content.Context;

import com.pelrotia.vantop.models.Entity;

/**
 * A call whose reply is an Entity: success gets it unless it is missing or carries an error
 * _code, which goes to handlerServerError instead.
 */
public abstract class NetEntityAsyncTask<T extends Entity> extends NetAsyncTask<T> {

    protected NetEntityAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onSuccess(T t) throws Exception {
        if (t == null || t.hasError()) {
            handlerServerError(t == null ? new Entity() : t);
        } else {
            success(t);
        }
    }

    protected abstract void success(T t) throws Exception;
}
