/*
 * Shows one questionnaire page in a web view under the given title. create packs the URL and title
 * into the fragment's arguments, and onActivityCreated reads them back once the views are
 * injected, so create is the way to build this fragment; without those arguments both values read
 * null. Page loading drives the progress bar through the chrome client.
 */
package com.pelrotia.vantop.ui.questionnaire;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import roboguice.inject.InjectView;

/**
 * A questionnaire: the server's page for it, answered in a web view.
 */
public class QuestionnaireDetailFragment extends ActionBarFragment {
    /**
     * Keys of the arguments bundle, written by create and read back in onActivityCreated.
     */
    private static final String URL = "url", TITLE = "title";

    @InjectView(R.id.webview)
    WebView webView;
    @InjectView(R.id.progressbar)
    ProgressBar progressBar;

    /**
     * The values go into arguments rather than fields because the platform keeps the arguments
     * bundle when it recreates the fragment.
     */
    public static QuestionnaireDetailFragment create(String url, String title) {
        QuestionnaireDetailFragment fragment = new QuestionnaireDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        bundle.putString(TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_questionnaire_detail);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getArguments().getString(TITLE));
        // Scripts are switched on for the loaded pages, which is what the SetJavaScriptEnabled
        // lint suppression on the method covers.
        webView.getSettings().setJavaScriptEnabled(true);
        // The form's pages stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar stays shown while loading is under 100 and hides at 100; for example, 40
                // shows it at 40, and 100 removes it from the layout.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Loading starts only after both clients are set, so the first page's progress already
        // reaches the bar.
        webView.loadUrl(getArguments().getString(URL));
    }
}
