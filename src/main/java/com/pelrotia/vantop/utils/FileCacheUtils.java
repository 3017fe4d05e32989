package com.pelrotia.vantop.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders for the camera's pictures. They lie on external storage where there is one, so the
 * camera app can write into them, and exist once returned.
 */
public class FileCacheUtils {

    /**
     * Punch-card photos.
     */
    public static File getImageDir(Context context) {
        return dir(context, "images");
    }

    /**
     * Pictures taken for a new post.
     */
    public static File getPublishImageDir(Context context) {
        return dir(context, "publish");
    }

    private static File dir(Context context, String name) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }
}
