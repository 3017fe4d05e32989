/*
 * A content provider that answers every query with four picture rows, writing each picture into
 * the cache folder as a small PNG before listing it. Each row holds an id counted from 1, the file
 * path and an album name. Only the second picture is in Screenshots, so the pictures fall into two
 * albums.
 */
package com.pelrotia.vantop.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's pictures as MediaStore lists them (register it for "media"): four small pictures in
 * two albums, Camera a, c, d and Screenshots b, in the app's cache folder.
 */
public class Album extends ContentProvider {

    /**
     * Gives the cache-folder path for a picture name; tests use it to build the paths they expect
     * back.
     */
    public String path(String name) {
        return new File(getContext().getCacheDir(), name).getPath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The columns come from the caller's projection and each row supplies three values in
        // order, so a projection with a different number of columns makes addRow throw.
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] names = {"a.jpg", "b.png", "c.jpg", "d.jpg"};
        for (int i = 0; i < names.length; i++) {
            // The files are written again on each query, so each listing is backed by fresh 20 by
            // 10 pictures.
            try (FileOutputStream out = new FileOutputStream(path(names[i]))) {
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write stops the query rather than listing a path that has no file.
                throw new IllegalStateException(e);
            }
            cursor.addRow(new Object[]{i + 1, path(names[i]), i == 1 ? "Screenshots" : "Camera"});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
