/*
 * Fragment that shows a web page. Its content view is built from the information layout, and once
 * the activity is created it sets the title and loads the account's informationUrl from the
 * controller into the injected WebView.
 */
package com.pelrotia.vantop.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import roboguice.inject.InjectView;

public class InformationFragment extends ActionBarFragment {
    @InjectView(R.id.information_webView)
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.information);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title and page are set only after super.onActivityCreated has run.
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.information);
        webView.loadUrl(controller.account().informationUrl);
    }
}
