package com.pelrotia.vantop.base;

import android.widget.ImageView;

/**
 * A search screen without the keyword box (layout title_no_keyword_layout), with an add button.
 */
public abstract class SearchNoKeywordFragment extends SearchBaseFragment {

	protected ImageView addView;

	@Override
	protected void initTitleLayout() {
		super.initTitleLayout();
		addView = (ImageView) searchTitle.add;
	}
}
