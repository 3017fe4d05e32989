/*
 * Lets the user add pictures from the device to Bimp.drr. One GridView serves both screens, and
 * the adapter set on it tells onItemClick and onBackPressed whether the albums or an album's
 * pictures show. loadBuckets reads every picture once in onCreate. Taps toggle paths into picked,
 * checked against LIMIT together with Bimp.drr. Only Done copies picked into Bimp.drr, so leaving
 * by back drops the taps.
 */
package com.pelrotia.vantop.common.pictpicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Bimp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Picks pictures from the device's albums (MediaStore): the albums first, then the pictures of
 * one. Done adds the picked paths to Bimp.drr, up to ImgGridAdapter.LIMIT in all, and returns
 * RESULT_OK.
 */
@ContentView(R.layout.activity_image_grid)
public class PicSelectActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    @Inject
    ImageLoader imageLoader;
    @InjectView(R.id.gridview)
    GridView gridView;
    @InjectView(R.id.bt)
    Button doneButton;

    private final BucketAdapter bucketAdapter = new BucketAdapter();
    private final ImageAdapter imageAdapter = new ImageAdapter();
    /**
     * Paths tapped on this screen that were not already in Bimp.drr, in the order tapped.
     */
    private final List<String> picked = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bucketAdapter.dataSource.addAll(loadBuckets());
        gridView.setOnItemClickListener(this);
        doneButton.setOnClickListener(this);
        showBuckets();
    }

    /** The device's pictures by album, newest first. */
    private List<ImageBucket> loadBuckets() {
        // LinkedHashMap keeps the albums in the order their first row arrives; as rows come newest
        // first, an album with a newer picture comes earlier.
        Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.imageId = cursor.getString(0);
                item.imagePath = cursor.getString(1);
                // Pictures already chosen show as marked, and onItemClick leaves them as they are.
                item.isSelected = Bimp.drr.contains(item.imagePath);
                String name = cursor.getString(2);
                ImageBucket bucket = buckets.get(name);
                // A bucket is only made for a row it then receives, so no imageList is empty,
                // which BucketAdapter relies on for its cover.
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.bucketName = name;
                    bucket.imageList = new ArrayList<ImageItem>();
                    buckets.put(name, bucket);
                }
                bucket.imageList.add(item);
                bucket.count++;
            }
            // With a null cursor the album list stays empty.
            cursor.close();
        }
        return new ArrayList<ImageBucket>(buckets.values());
    }

    private void showBuckets() {
        titleView.setText(R.string.album_choose);
        gridView.setAdapter(bucketAdapter);
        updateDoneButton();
    }

    private void updateDoneButton() {
        // Counts the pictures chosen before and those picked here, e.g. three in Bimp.drr and two
        // tapped show 5 against ImgGridAdapter.LIMIT.
        doneButton.setText(getString(R.string.finish) + " (" + (Bimp.drr.size() + picked.size()) + "/" + ImgGridAdapter.LIMIT + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On the album list a tap opens that album: its pictures replace the grid's contents and
        // the title becomes its name.
        if (gridView.getAdapter() == bucketAdapter) {
            ImageBucket bucket = bucketAdapter.getItem(position);
            titleView.setText(bucket.bucketName);
            imageAdapter.dataSource.clear();
            imageAdapter.dataSource.addAll(bucket.imageList);
            gridView.setAdapter(imageAdapter);
            return;
        }
        ImageItem item = imageAdapter.getItem(position);
        // Pictures chosen before this screen are neither picked again nor unmarked.
        if (Bimp.drr.contains(item.imagePath)) {
            return;
        }
        // A marked picture not in Bimp.drr can only be one picked here, so the tap unpicks it;
        // otherwise a new pick is refused once Bimp.drr and picked together reach LIMIT, and the
        // mark stays unchanged.
        if (item.isSelected) {
            picked.remove(item.imagePath);
        } else if (Bimp.drr.size() + picked.size() >= ImgGridAdapter.LIMIT) {
            Toast.makeText(this, R.string.tip_more_nine, Toast.LENGTH_SHORT).show();
            return;
        } else {
            picked.add(item.imagePath);
        }
        // The mark flips only after picked has changed, so the two stay in step; the grid then
        // redraws and the count updates.
        item.isSelected = !item.isSelected;
        imageAdapter.notifyDataSetChanged();
        updateDoneButton();
    }

    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            // Appended after the earlier choices in tap order; onItemClick already held the sum
            // within LIMIT.
            Bimp.drr.addAll(picked);
            setResult(RESULT_OK);
            finish();
        } else if (view == backButton) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // from an album's pictures back to the albums
        if (gridView.getAdapter() == imageAdapter) {
            showBuckets();
        } else {
            super.onBackPressed();
        }
    }

    private class BucketAdapter extends DataAdapter<ImageBucket> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
            }
            ImageBucket bucket = getItem(position);
            // The cover is the album's first picture, the newest, since rows are read newest
            // first.
            imageLoader.displayImage("file://" + bucket.imageList.get(0).imagePath, (ImageView) convertView.findViewById(R.id.image));
            ((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
            ((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(bucket.count));
            return convertView;
        }
    }

    private class ImageAdapter extends DataAdapter<ImageItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
            }
            ImageItem item = getItem(position);
            imageLoader.displayImage("file://" + item.imagePath, (ImageView) convertView.findViewById(R.id.image));
            // Set on every call because a recycled cell may still carry the previous picture's
            // mark.
            convertView.findViewById(R.id.isselected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
