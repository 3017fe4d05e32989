/*
 * Sets the About screen's title and shows the app name followed by the installed package's version
 * name, which is read from the package manager at runtime.
 */
package com.pelrotia.vantop.ui.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import roboguice.inject.InjectView;

/**
 * About: the app's version.
 */
public class AboutFragment extends ActionBarFragment {

    @InjectView(R.id.verTextView)
    TextView verTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.about);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.about);
        try {
            // Flag 0 asks only for the basic package info, which already holds versionName.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            verTextView.setText(getString(R.string.app_name) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the app name alone is shown, without a version.
            verTextView.setText(R.string.app_name);
        }
    }
}
