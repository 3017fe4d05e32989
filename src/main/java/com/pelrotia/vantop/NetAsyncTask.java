package com.pelrotia.vantop;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belbezo.android.ProgressHUD;
import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.NetController;
import com.pelrotia.vantop.models.Entity;

import java.util.Map;
import java.util.concurrent.Callable;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;
import roboguice.util.Strings;

/**
 * Base of every background REST call: a progress HUD while it runs, NetworkException without a
 * network, an error toast on failure. A cancelled task reports neither result nor error.
 */
public abstract class NetAsyncTask<T> extends RoboAsyncTask<T> {
    /**
     * The server's _code when the salary password is missing or wrong.
     */
    private static final String PWD_VERIFY_CODE = "2";

    @Inject
    private NetController netController;

    /**
     * Set by screens that load right after a fragment push: the call waits for the push
     * animation to end first.
     */
    protected boolean afterAnim;

    private ProgressHUD progress;

    protected NetAsyncTask(Context context) {
        super(context);
    }

    protected NetController net() {
        return netController;
    }

    @Override
    public T call() throws Exception {
        if (!net().hasNetwork()) {
            throw new NetworkException();
        }
        if (afterAnim) {
            Thread.sleep(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
        return doInBackground();
    }

    protected abstract T doInBackground() throws Exception;

    @Override
    protected void onPreExecute() throws Exception {
        showProgress();
    }

    protected void showProgress() {
        showProgress(context.getString(R.string.loading));
    }

    protected void showProgress(String msg) {
        dismissProgress();
        progress = ProgressHUD.show(context, msg, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        dismissProgress();
    }

    @Override
    protected void onThrowable(Throwable t) throws RuntimeException {
        Ln.e(t);
        if (!cancelled()) {
            showErrorText(context.getString(t instanceof NetworkException ? R.string.network_error : R.string.request_failure),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Stops the running call; its result and errors are dropped.
     */
    public void cancel() {
        if (future != null) {
            cancel(true);
        }
        dismissProgress();
    }

    /**
     * Hands a result to onSuccess on the main thread, where cancel() is called, and only if the
     * task is not cancelled by then: a reply already posted when cancel() runs is dropped too.
     */
    @Override
    protected Task<T> newTask() {
        return new Task<T>(this) {
            @Override
            protected void doSuccess(final T result) throws Exception {
                postToUiThreadAndWait(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        if (!cancelled()) {
                            onSuccess(result);
                        }
                        return null;
                    }
                });
            }
        };
    }

    boolean cancelled() {
        return future != null && future.isCancelled();
    }

    protected void showErrorText(String msg, int toastDuration) {
        Toast.makeText(context, msg, toastDuration).show();
    }

    /**
     * True when the reply is OK; otherwise (no reply or an error _code) it reports the error and
     * returns false.
     */
    protected boolean handlerServerError(Map data) {
        Entity entity = new Entity();
        if (data != null) {
            entity._code = Strings.toString(data.get("_code"));
            entity._msg = Strings.toString(data.get("_msg"));
            if (!entity.hasError()) {
                return true;
            }
        }
        handlerServerError(entity);
        return false;
    }

    /**
     * Shows the server's message, or a generic failure when it has none.
     */
    protected void handlerServerError(Entity entity) {
        showErrorText(Strings.isEmpty(entity._msg) ? context.getString(R.string.request_failure) : entity._msg, Toast.LENGTH_SHORT);
    }

    protected boolean isPwdVerify(String code) {
        return PWD_VERIFY_CODE.equals(code);
    }
}
