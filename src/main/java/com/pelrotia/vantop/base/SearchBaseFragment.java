package com.pelrotia.vantop.base;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.Controller;

import roboguice.fragment.RoboFragment;

/**
 * A screen under the search title bar (layout title_layout): title, back, keyword box and the
 * advanced panel with a date range and option rows. The subclass inflates its layout into view,
 * calls initTitleLayout, and runs the search in searchRequest.
 */
public abstract class SearchBaseFragment extends RoboFragment implements SearchTitle.Host {

	@Inject
	protected Controller controller;

	protected View view;
	protected View backTxt;
	protected EditText serchContextView;
	/** The date range as yyyy-MM-dd; empty means no bound. */
	protected TextView startTimeView, endTimeView;
	/** The picked option; its tag is the picked index. */
	protected TextView new_option_content, new_option_content1;
	SearchTitle searchTitle;

	protected void initTitleLayout() {
		searchTitle = new SearchTitle(getActivity(), view, this);
		backTxt = searchTitle.back;
		serchContextView = searchTitle.keyword;
		startTimeView = searchTitle.start;
		endTimeView = searchTitle.end;
		new_option_content = searchTitle.optionContent;
		new_option_content1 = searchTitle.optionContent1;
	}

	protected void setTitleText(String title) {
		searchTitle.title.setText(title);
	}

	/**
	 * Shows or hides an option row of the advanced panel: "0" the first, "1" the second.
	 */
	protected void isShowNewOptionTirle(boolean show, String which) {
		View row = "1".equals(which) ? searchTitle.option1 : searchTitle.option;
		row.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** The first option row was tapped. */
	public void newOptionTask() {
	}

	/** The second option row was tapped. */
	public void newOptionTask1() {
	}

	public abstract void searchRequest();

	@Override
	public void onClick(View v) {
		if (v == searchTitle.option) {
			newOptionTask();
		} else if (v == searchTitle.option1) {
			newOptionTask1();
		} else {
			searchTitle.onClick(v);
		}
	}
}
