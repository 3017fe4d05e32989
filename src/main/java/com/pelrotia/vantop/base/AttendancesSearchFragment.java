package com.pelrotia.vantop.base;

import android.view.View;
import android.widget.TextView;

/**
 * The attendance screens' search bar (layout attendances_title): a date range, or a year-month
 * whose row the subclass shows.
 */
public abstract class AttendancesSearchFragment extends SearchBaseFragment {

	protected View startTimeLl, endTimeLl, timeYM_ll;
	/** The month as yyyy-MM; empty means none. */
	protected TextView timeYm;

	@Override
	protected void initTitleLayout() {
		super.initTitleLayout();
		startTimeLl = searchTitle.startLl;
		endTimeLl = searchTitle.endLl;
		timeYM_ll = searchTitle.ymLl;
		timeYm = searchTitle.ym;
	}
}
