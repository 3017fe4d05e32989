/*
 * Supplies publishing helpers: leave-type label lookup, opening the comment publishing fragment,
 * and sending a dig request over the network. toDig uses the static isToDoDig flag as a gate, so
 * only one dig request runs at a time. The flag is cleared when a request starts and set again on
 * success and in onFinally.
 */
package com.pelrotia.vantop.utils;

import android.content.Context;

import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.NewPublishedFragment;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Entity;

public class PublishUtils {

    public static final int COMMENTTYPE_HELP = 2;
    public static final int COMMENTTYPE_SHARE = 1;

    private static boolean isToDoDig = true;

    public static String getLeaveType(Context context, int type) {
        String[] strs = context.getResources().getStringArray(
                R.array.leave_type);
        // An out-of-range type falls back to index 0. With four labels, type 7 or -1 gives
        // strs[0], while type 3 gives strs[3].
        return strs[type < 0 || type > strs.length - 1 ? 0 : type];
    }

    public static void addComment(Context context, Controller ctr, int type,
                                  String itemId, String title, String sid, String name) {
        // The type is passed on as a string, so 2 becomes "2".
        ctr.pushFragment(NewPublishedFragment.create(PublishConstants.PUBLISH_COMMENT,
                type + "", itemId, title, sid, name));
    }

    public interface DigCallBack {
        void successful(boolean isdig);
    }

    public static void toDig(final Context context, final String typeid,
                             final int type, final String hid, final boolean digType,
                             final DigCallBack digCallBack) {
        // A call made while a request is pending is dropped, and its callback never runs.
        if (isToDoDig) {
            isToDoDig = false;
            new NetEntityAsyncTask<Entity>(context) {
                @Override
                protected Entity doInBackground() throws Exception {
                    // The server gets status "1" when digType is true and "0" otherwise.
                    String status = "0";
                    if (digType) {
                        status = "1";
                    }
                    return net().supportDig(typeid, type + "", hid, status);
                }

                @Override
                protected void success(Entity entity) throws Exception {
                    isToDoDig = true;
                    // The callback gets the requested digType, not a value read from the response.
                    digCallBack.successful(digType);

                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // Resetting here keeps a failed request from blocking later dig calls.
                    isToDoDig = true;
                    super.onFinally();
                }

            }.execute();
        }
    }
}
