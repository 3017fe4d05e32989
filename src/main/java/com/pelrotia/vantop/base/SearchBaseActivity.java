package com.pelrotia.vantop.base;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.Controller;

import roboguice.activity.RoboFragmentActivity;

/**
 * An activity under the search title bar, whose content view includes title_layout; the
 * activity form of SearchBaseFragment.
 */
public abstract class SearchBaseActivity extends RoboFragmentActivity implements SearchTitle.Host {

	@Inject
	protected Controller controller;

	protected EditText serchContextView;
	/** The date range as yyyy-MM-dd; empty means no bound. */
	protected TextView startTimeView, endTimeView;
	private SearchTitle searchTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller.setLocale(null);
	}

	protected void initTitleLayout() {
		searchTitle = new SearchTitle(this, getWindow().getDecorView(), this);
		serchContextView = searchTitle.keyword;
		startTimeView = searchTitle.start;
		endTimeView = searchTitle.end;
	}

	protected void setTitleText(String title) {
		searchTitle.title.setText(title);
	}

	public abstract void searchRequest();

	@Override
	public void onClick(View v) {
		searchTitle.onClick(v);
	}
}
