package com.pelrotia.vantop.common;

import android.os.Bundle;

import com.pelrotia.vantop.ui.messages.PhotoShowFragment;

import roboguice.activity.RoboFragmentActivity;

/**
 * Shows the picture at the extra "url" full screen in a PhotoShowFragment; a tap closes it.
 */
public class PhotoShowActivity extends RoboFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PhotoShowFragment.newInstance(getIntent().getStringExtra("url")))
                    .commit();
        }
    }
}
