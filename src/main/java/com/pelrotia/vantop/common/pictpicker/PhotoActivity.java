/*
 * Shows the chosen pictures full screen and lets the user mark some for removal without changing
 * Bimp.drr itself. The pages list maps each pager position to an index in Bimp.drr: onCreate fills
 * it before the adapter is set, a delete takes the current position out of it, and the adapter
 * rebuilds every page from it. The removed indices go back only through done(); Exit finishes with
 * no result set, so the caller gets RESULT_CANCELED.
 */
package com.pelrotia.vantop.common.pictpicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Bimp;

import java.util.ArrayList;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Pages through the chosen pictures (Bimp.drr) from the one at extra "ID". Delete drops the page
 * shown; Done returns RESULT_OK with the dropped pictures' indices in "remove"; Back drops nothing.
 */
@ContentView(R.layout.activity_photo)
public class PhotoActivity extends RoboActivity implements View.OnClickListener {
    @Inject
    ImageLoader imageLoader;
    @InjectView(R.id.viewpager)
    ViewPager pager;

    /** The indices in Bimp.drr of the pages left. */
    private final ArrayList<Integer> pages = new ArrayList<Integer>();
    /**
     * The Bimp.drr indices dropped so far, in tap order; each is taken out of pages, so none
     * repeats.
     */
    private final ArrayList<Integer> removed = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int i = 0; i < Bimp.drr.size(); i++) {
            pages.add(i);
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
        findViewById(R.id.photo_bt_exit).setOnClickListener(this);
        findViewById(R.id.photo_bt_del).setOnClickListener(this);
        findViewById(R.id.photo_bt_enter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photo_bt_exit) {
            finish();
        } else if (v.getId() == R.id.photo_bt_del) {
            if (!pages.isEmpty()) {
                // remove(int) takes out the pager position and returns the Bimp.drr index kept
                // there: with three pictures, pages [0, 1, 2], deleting page 1 records 1 and
                // leaves [0, 2]; deleting page 1 again then records 2.
                removed.add(pages.remove(pager.getCurrentItem()));
                adapter.notifyDataSetChanged();
            }
            // Once the last page is gone there is nothing left to show, so the activity returns at
            // once with every index.
            if (pages.isEmpty()) {
                done();
            }
        } else if (v.getId() == R.id.photo_bt_enter) {
            done();
        }
    }

    private void done() {
        setResult(RESULT_OK, new Intent().putIntegerArrayListExtra("remove", removed));
        finish();
    }

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The ImageView is itself the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes the object as a view.
            ImageView image = new ImageView(PhotoActivity.this);
            imageLoader.displayImage("file://" + Bimp.drr.get(pages.get(position)), image);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // pages shift after a delete, so every page is rebuilt
            return POSITION_NONE;
        }
    };
}
