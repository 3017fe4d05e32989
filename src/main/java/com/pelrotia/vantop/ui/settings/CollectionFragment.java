/*
 * Lists the user's collections, where tapping the share-collection entry opens its list. The
 * fragment itself is the click listener, so onClick must route that entry and pass every other
 * view on to ActionBarFragment.
 */
package com.pelrotia.vantop.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import roboguice.inject.InjectView;

/**
 * My collection: opens the collected share posts (ShareCollectionFragment).
 */
public class CollectionFragment extends ActionBarFragment {

    @InjectView(R.id.share_collection)
    View shareCollection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.collection_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.collection_me);
        shareCollection.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == shareCollection) {
            // A fresh ShareCollectionFragment is pushed through the controller on each tap.
            controller.pushFragment(new ShareCollectionFragment());
        } else {
            super.onClick(view);
        }
    }
}
