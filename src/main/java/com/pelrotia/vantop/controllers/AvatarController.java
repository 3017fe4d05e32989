package com.pelrotia.vantop.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import roboguice.util.Strings;

/**
 * Avatars: shown from base64 or a URL (the default photo when there is none), a group's icon
 * of up to nine member avatars, and picking a new one from the album or the camera, then
 * cropping it. Requests: 0 album, 1 camera, 2 crop (the bitmap in the result's "data").
 */
public class AvatarController {
    /** Where the camera writes the photo it takes. */
    public static Uri imageCaptureUri;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_photo).showImageOnFail(R.drawable.default_photo)
            .cacheInMemory(true).cacheOnDisk(true).build();

    @Inject
    public AvatarController(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setAvatarViewByUrl(String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * One avatar shows in single; several (a group) in the container, two or three to a row.
     * Each entry is a URL or base64.
     */
    public void setAvatarContainer(ImageView single, FlowLayout container, List<String> avatars) {
        if (avatars.size() <= 1) {
            container.setVisibility(View.GONE);
            single.setVisibility(View.VISIBLE);
            setAvatar(avatars.isEmpty() ? null : avatars.get(0), single);
            return;
        }
        single.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        int count = Math.min(avatars.size(), 9);
        int side = container.getResources().getDimensionPixelSize(R.dimen.avatar_container_width) / (count <= 4 ? 2 : 3);
        for (int i = 0; i < count; i++) {
            ImageView avatar = new ImageView(container.getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setLayoutParams(new FlowLayout.LayoutParams(side, side));
            container.addView(avatar);
            setAvatar(avatars.get(i), avatar);
        }
    }

    private void setAvatar(String avatar, ImageView imageView) {
        if (avatar != null && avatar.contains("://")) {
            setAvatarViewByUrl(avatar, imageView);
        } else {
            setAvatarView(avatar, imageView);
        }
    }

    /**
     * Shows a base64 avatar, or the default photo when it is empty or not a picture.
     */
    public static void setAvatarView(String base64, ImageView imageView) {
        Bitmap bitmap = null;
        if (Strings.notEmpty(base64)) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                // Not base64: the default photo shows.
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.default_photo);
        }
    }

    /**
     * The shown picture as base64 PNG, or null when it shows none.
     */
    public static String avatarBase64(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Asks whether to take the new avatar from the album (request 0) or the camera (request 1).
     */
    public static void choose(final Fragment fragment) {
        String[] sources = {fragment.getString(R.string.select_from_photo), fragment.getString(R.string.select_camera)};
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.change_avatar)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent album = new Intent(Intent.ACTION_GET_CONTENT);
                            album.setType("image/*");
                            fragment.startActivityForResult(album, 0);
                        } else {
                            imageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                    System.currentTimeMillis() + ".jpg"));
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
                            fragment.startActivityForResult(camera, 1);
                        }
                    }
                })
                .show();
    }

    /**
     * Crops the picture to a square (request 2): into output when given, else returned as the
     * bitmap "data".
     */
    public static void crop(Fragment fragment, Uri picture, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(picture, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        }
        intent.putExtra("return-data", output == null);
        fragment.startActivityForResult(intent, 2);
    }
}
