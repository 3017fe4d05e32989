/*
 * Shows the thumb URL of each ImageInfo in its own cell, one cell per list entry in list order,
 * loading pictures through the shared ImageLoader. The list is read each time the grid asks for a
 * count or a cell, so a change to it shows after the grid redraws.
 */
package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.ImageInfo;

import java.util.List;

/**
 * The thumbnails of a record's pictures, in a grid inside its list row.
 */
public class ImageGridviewAdapter extends BaseAdapter {

    private final Context context;
    private final List<ImageInfo> images;
    /**
     * Pictures are cached in memory and on disk, and default_photo stands in when a load fails or
     * the thumb URL is empty.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.default_photo)
            .showImageForEmptyUri(R.drawable.default_photo)
            .build();

    /**
     * The grid needs nothing more than this adapter's cells.
     */
    public ImageGridviewAdapter(GridView grid, Context context, List<ImageInfo> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public ImageInfo getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is used as it is; the picture is set again on every call, so an old
            // thumbnail never stays on a new position.
            convertView = LayoutInflater.from(context).inflate(R.layout.image_gridview_item_layout, parent, false);
        }
        // Only the thumb URL is shown here, not the full picture.
        ImageLoader.getInstance().displayImage(images.get(position).thumb, (ImageView) convertView.findViewById(R.id.image), options);
        return convertView;
    }
}
