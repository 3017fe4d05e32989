/*
 * Hosts two pull-to-refresh lists on one screen, vacation balances and submitted applications,
 * switched by two tabs that are added into the action bar. Only one list is visible at a time:
 * setBarItem swaps the visibility, the tab styling and the filter button, then reloads the list it
 * shows. The filter button fetches the vacation types once, then lists them in a popup whose items
 * set the applications list's type code and reload it. Tapping a row opens a balance or
 * application detail screen, and apply events from the event manager switch to the applications
 * tab.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.PickerController;
import com.pelrotia.vantop.models.Vacation;

import java.util.List;
import java.util.Map;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextScopedProvider;
import roboguice.inject.InjectView;

public class VacationsFragment extends ActionBarFragment {

	@InjectView(R.id.actionbar)
	FrameLayout barView;
	@InjectView(R.id.actionbar_right)
	Button rightButton;

	@InjectView(R.id.vacationsListView)
	PullToRefreshListView vacationsListView;

	@InjectView(R.id.appliesListView)
	PullToRefreshListView appliesListView;

	/**
	 * These tab views are looked up in onViewCreated and must exist before onActivityCreated adds
	 * their click listeners.
	 */
	View vacationBarItemIcon;
	View applyBarItemIcon;
	TextView vacationBarItem;
	TextView applyBarItem;
	@Inject
	ContextScopedProvider<PickerController> pickerProvider;
	/**
	 * Null until the type request succeeds, then kept, so later presses reuse it.
	 */
	private List<Map<String, String>> menuList;
	@Inject
	EventManager eventManager;

	VacationsAdapter vacationsAdapter;
	AppliesAdapter appliesAdapter;
	boolean isVacation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createContentView(R.layout.vacations);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onViewCreated(View mainView, Bundle savedInstanceState) {
		super.onViewCreated(mainView, savedInstanceState);
		// The tab strip is inflated with no parent and added to the action bar, centred
		// horizontally, with its height taken from actionbar_content_height.
		View titleView = getLayoutInflater(null).inflate(R.layout.vacations_title, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.actionbar_content_height));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		barView.addView(titleView, lp);
		vacationBarItemIcon = titleView.findViewById(R.id.vacationBarItemIcon);
		vacationBarItem = (TextView) titleView.findViewById(R.id.vacationBarItem);
		applyBarItemIcon = titleView.findViewById(R.id.applyBarItemIcon);
		applyBarItem = (TextView) titleView.findViewById(R.id.applyBarItem);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		vacationBarItem.setOnClickListener(this);
		applyBarItem.setOnClickListener(this);

		controller.textViewRightDrawable(rightButton, R.drawable.gzz_right_menu_btn);
		rightButton.setOnClickListener(this);

		// Both adapter constructors attach themselves to their lists as adapter and refresh
		// listener.
		vacationsAdapter = new VacationsAdapter(vacationsListView, controller);

		vacationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				if (id > -1 && !controller.isFastDoubleClick()) {
					Vacation vacation = vacationsAdapter.dataSource.get((int) id);
					controller.pushFragment(BalanceFragment.create(vacation));
				}
			}
		});

		appliesAdapter = new AppliesAdapter(appliesListView, controller);
		// The vacations list is the first one shown; tab colours and icons stay as the layout sets
		// them until setBarItem first runs.
		appliesListView.setVisibility(View.INVISIBLE);

		appliesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				if (id > -1 && !controller.isFastDoubleClick()) {
					Map<String, String> apply = appliesAdapter.dataSource.get((int) id);
					// The detail screen is opened with the row's task_id value.
					controller.pushFragment(ApplyDetailsFragment.create(apply.get("task_id")));
				}
			}
		});

		// Only the vacations list loads at start; the applications list first loads when its tab
		// is chosen or an apply event arrives.
		vacationsAdapter.initRefresh();
	}

	@Override
	public void onDetach() {
		// Both event observers are dropped on detach, so their handlers stop running on this
		// fragment.
		eventManager.unregisterObserver(this, OnApplyDestroyEvent.class);
		eventManager.unregisterObserver(this, OnApplyedEvent.class);
		super.onDetach();
	}

	@Override
	public void onClick(View view) {
		if (view == vacationBarItem) {
			setBarItem(true);
		} else if (view == applyBarItem) {
			setBarItem(false);
		} else if (view == rightButton) {
			// The first press fetches the types and shows the menu on success; later presses reuse
			// the cached list, and only a successful fetch sets menuList.
			if (menuList == null) {
				loadMenuData();
			} else {
				menuShow();
			}
		} else {
			super.onClick(view);
		}
	}

	/**
	 * Runs on every tab tap, even on the tab already shown, and always reloads the list it makes
	 * visible; the filter button only shows on the applications tab.
	 */
	private void setBarItem(boolean isVacation) {
		this.isVacation = isVacation;
		vacationBarItem.setTextColor(getResources().getColor(isVacation ? android.R.color.white : R.color.vacation_title));
		vacationBarItemIcon.setVisibility(isVacation ? View.VISIBLE : View.INVISIBLE);
		applyBarItem.setTextColor(getResources().getColor(!isVacation ? android.R.color.white : R.color.vacation_title));
		applyBarItemIcon.setVisibility(isVacation ? View.INVISIBLE : View.VISIBLE);
		vacationsListView.setVisibility(isVacation ? View.VISIBLE : View.INVISIBLE);
		appliesListView.setVisibility(isVacation ? View.INVISIBLE : View.VISIBLE);
		rightButton.setVisibility(!isVacation ? View.VISIBLE : View.INVISIBLE);
		if (isVacation) {
			vacationsAdapter.refresh();
		} else {
			appliesAdapter.refresh();
		}
	}

	private void loadMenuData() {
		new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
			@Override
			protected void success(Map<String, Object> result) throws Exception {
				// The data entry is cast to a list of maps with code and desc keys; if it is
				// missing, menuList stays null, the menu shows only All, and the next press
				// fetches again.
				menuList = (List<Map<String, String>>) result.get("data");
				menuShow();
			}

			@Override
			public Map<String, Object> doInBackground() throws Exception {
				return net().vacationTypes();
			}
		}.execute();
	}

	@SuppressLint("RtlHardcoded")
	private void menuShow() {
		// A new popup and new items are built on every press.
		final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.vacation_types_menu);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tapped item's tag is its type code, with an empty code for All; it becomes
				// the applications filter before the reload.
				appliesAdapter.code = (String) view.getTag();
				appliesAdapter.refresh();
				popup.dismiss();
			}
		};
		View contentView = popup.getContentView();
		LinearLayout contentLayout = (LinearLayout) contentView.findViewById(R.id.contentView);
		// All comes first, then each type preceded by a divider line.
		addMenuItem(contentLayout, "", getString(R.string.all)).setOnClickListener(listener);
		if (menuList != null) {
			for (Map<String, String> type : menuList) {
				addMenuLine(contentLayout);
				addMenuItem(contentLayout, type.get("code"), type.get("desc"))
						.setOnClickListener(listener);
			}
		}
		// For example, with screenHeight 1920, yOffset 150 and bottomMargin 240, maxHeight is
		// 1530, so content measuring 1600 is capped at 1530.
		int yOffset = rightButton.getHeight() + controller.getPixels(18);
		// measure(0, 0) passes UNSPECIFIED specs, so the measured height is the natural height of
		// all items.
		contentView.measure(0, 0);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int bottomMargin = controller.getPixels(80);
		int maxHeight = screenHeight - yOffset - bottomMargin;
		if (contentView.getMeasuredHeight() > maxHeight) {
			popup.setHeight(maxHeight);
		}
		// The popup is placed at the top right, offset by getPixels(10) from the right edge and by
		// yOffset from the top.
		popup.showAtLocation(getView(), Gravity.RIGHT | Gravity.TOP, controller.getPixels(10), yOffset);
	}

	private void addMenuLine(LinearLayout contentLayout) {
		ImageView line = new ImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		line.setLayoutParams(lp);
		line.setScaleType(ImageView.ScaleType.FIT_XY);
		line.setImageResource(R.drawable.gzz_menu_line);
		contentLayout.addView(line);
	}

	/**
	 * The item is returned so the caller can attach the click listener; its code is kept in the
	 * tag for that listener.
	 */
	private TextView addMenuItem(LinearLayout contentLayout, String code, String desc) {
		TextView item = new TextView(getActivity());
		item.setSingleLine(true);
		item.setClickable(true);
		item.setTextColor(getResources().getColor(R.color.font));
		item.setTextSize(18);
		item.setTag(code);
		item.setGravity(Gravity.CENTER);
		item.setText(desc);
		item.setMaxWidth(controller.getPixels(200));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controller.getPixels(36));
		item.setLayoutParams(lp);
		item.setBackgroundResource(R.drawable.wg_menu_bg);
		contentLayout.addView(item);
		return item;
	}

	/**
	 * Both apply events switch to the applications tab, which also reloads it.
	 */
	void handleApplyDestroy(@Observes OnApplyDestroyEvent e) {
		setBarItem(false);
	}

	void handleApplyed(@Observes OnApplyedEvent e) {
		setBarItem(false);
	}
}
