package com.pelrotia.vantop.base;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrotia.vantop.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The search title bar of the search bases (layouts title_layout, title_layout_add,
 * title_no_keyword_layout, attendances_title, each with advanced_search_layout): the title, back,
 * an optional keyword box and the advanced panel with dates and option rows. A view the layout
 * lacks stays null.
 */
class SearchTitle implements TextView.OnEditorActionListener {

	/** The screen the bar sits on; its clicks come back through onClick. */
	interface Host extends View.OnClickListener {
		void searchRequest();
	}

	private final Activity activity;
	private final Host host;
	final TextView title, start, end, ym, optionContent, optionContent1;
	final EditText keyword;
	final View back, add, startLl, endLl, ymLl, option, option1;
	private final View search, cancel, searchLayout, advanced, panel, clear, confirm;

	SearchTitle(Activity activity, View root, Host host) {
		this.activity = activity;
		this.host = host;
		title = (TextView) root.findViewById(R.id.tv_title_date);
		keyword = (EditText) root.findViewById(R.id.serch_context);
		start = (TextView) root.findViewById(R.id.start_time);
		end = (TextView) root.findViewById(R.id.end_time);
		ym = (TextView) root.findViewById(R.id.timeYm);
		optionContent = (TextView) root.findViewById(R.id.new_option_content);
		optionContent1 = (TextView) root.findViewById(R.id.new_option_content1);
		searchLayout = root.findViewById(R.id.search_layout);
		panel = root.findViewById(R.id.advanced_search_layout);
		back = listen(root, R.id.back);
		add = listen(root, R.id.add);
		search = listen(root, R.id.search);
		cancel = listen(root, R.id.cancel);
		advanced = listen(root, R.id.advancedlayout);
		startLl = listen(root, R.id.start_time_ll);
		endLl = listen(root, R.id.end_time_ll);
		ymLl = listen(root, R.id.timeYM_ll);
		option = listen(root, R.id.new_option);
		option1 = listen(root, R.id.new_option1);
		clear = listen(root, R.id.cancle_button);
		confirm = listen(root, R.id.confirm_button);
		if (keyword != null)
			keyword.setOnEditorActionListener(this);
	}

	private View listen(View root, int id) {
		View view = root.findViewById(id);
		if (view != null)
			view.setOnClickListener(host);
		return view;
	}

	/**
	 * The bar's own clicks: back, opening and closing the search, the date pickers, clearing and
	 * confirming.
	 */
	void onClick(View v) {
		if (v == back) {
			activity.onBackPressed();
		} else if (v == search) {
			searchLayout.setVisibility(View.VISIBLE);
			search.setVisibility(View.GONE);
			keyword.requestFocus();
		} else if (v == cancel) {
			keyword.setText("");
			clear();
			searchLayout.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
			host.searchRequest();
		} else if (v == advanced) {
			panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v == startLl) {
			pickDate(start, "%04d-%02d-%02d");
		} else if (v == endLl) {
			pickDate(end, "%04d-%02d-%02d");
		} else if (v == ymLl) {
			pickDate(ym, "%04d-%02d");
		} else if (v == clear) {
			clear();
		} else if (v == confirm) {
			panel.setVisibility(View.GONE);
			host.searchRequest();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event == null || event.getAction() == KeyEvent.ACTION_UP)
			host.searchRequest();
		return true;
	}

	/**
	 * Resets the dates to none (empty, what the callers send for "no date"; the hint shows
	 * R.string.no_time) and the options to none.
	 */
	private void clear() {
		for (TextView view : new TextView[]{start, end, ym}) {
			if (view != null)
				view.setText("");
		}
		for (TextView view : new TextView[]{optionContent, optionContent1}) {
			if (view != null) {
				view.setText("");
				view.setTag(null);
			}
		}
	}

	/**
	 * Picks a date into the view, formatted from year, month and day.
	 */
	private void pickDate(final TextView view, final String format) {
		Calendar now = Calendar.getInstance();
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				view.setText(String.format(Locale.US, format, year, month + 1, day));
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}
}
