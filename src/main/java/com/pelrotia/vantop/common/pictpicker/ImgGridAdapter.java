package com.pelrotia.vantop.common.pictpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails of the pictures chosen (Bimp.drr), then an "add" cell while fewer than the limit
 * are chosen. update() decodes them off the UI thread; meanwhile the given view (the screen's send
 * button) is disabled and no picture may be deleted.
 */
public class ImgGridAdapter extends BaseAdapter {
    /** The most pictures a post or a punch takes. */
    public static final int LIMIT = 9;
    private static final int THUMB_SIZE = 240;

    private final LayoutInflater inflater;
    private final View extraView;
    private final Handler handler = new Handler();
    /** The paths that Bimp.bmp shows, in the same order. */
    private List<String> shown = new ArrayList<String>();
    private int loading;

    public ImgGridAdapter(Context context, View extraView) {
        this.inflater = LayoutInflater.from(context);
        this.extraView = extraView;
    }

    /** The chosen pictures' paths: the live Bimp.drr. */
    public List<String> getImage() {
        return Bimp.drr;
    }

    /** False while update() is decoding. */
    public boolean isCanDelete() {
        return loading == 0;
    }

    /**
     * Brings Bimp.bmp (and Bimp.max) in line with Bimp.drr, decoding only the new pictures.
     */
    public void update() {
        final List<String> paths = new ArrayList<String>(Bimp.drr);
        final List<String> oldPaths = shown;
        final List<Bitmap> oldThumbs = new ArrayList<Bitmap>(Bimp.bmp);
        loading++;
        extraView.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                final List<Bitmap> thumbs = new ArrayList<Bitmap>();
                for (String path : paths) {
                    int old = oldPaths.indexOf(path);
                    thumbs.add(old >= 0 && old < oldThumbs.size() ? oldThumbs.get(old) : decode(path, THUMB_SIZE));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bimp.bmp.clear();
                        Bimp.bmp.addAll(thumbs);
                        Bimp.max = thumbs.size();
                        shown = paths;
                        if (--loading == 0) {
                            extraView.setEnabled(true);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * The picture at path scaled down by powers of two to about size pixels, or null if it can't
     * be read.
     */
    static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public int getCount() {
        return Bimp.bmp.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
        if (position < Bimp.bmp.size()) {
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(Bimp.bmp.get(position));
        } else {
            // the add cell, hidden at the limit
            image.setImageResource(R.drawable.icon_addpic_unfocused);
            image.setVisibility(position < LIMIT ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }
}
