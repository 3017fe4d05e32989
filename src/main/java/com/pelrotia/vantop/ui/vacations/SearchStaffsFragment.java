/*
 * Lets the user search staff by text, tick rows in a paged list and, on the done button, hand the
 * ticked set to a listener before going back. The search text is copied into query when Enter is
 * pressed or the field is cleared. Every load goes through loadData, which cancels any running
 * request before starting a new one. A fresh load replaces the list, while a pull-up load sends
 * the last row's id and appends the next page. A selection is held twice: in each Staff's checked
 * flag, which the adapter draws from, and in selectedDatas keyed by id.
 */
package com.pelrotia.vantop.ui.vacations;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.ListEntity;
import com.pelrotia.vantop.models.Staff;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SearchStaffsFragment extends ActionBarFragment {

	@InjectView(R.id.listView)
	PullToRefreshListView pullToRefreshView;
	@InjectView(R.id.editText)
	EditText searchEditText;
	@InjectView(R.id.actionbar_right)
	Button doneButton;
	@Inject
	InputMethodManager imManager;

	private Adapter adapter;
	/**
	 * The text of the last submitted search, not the live field contents; it starts empty, so the
	 * first load sends no filter.
	 */
	private String query = "";
	private NetEntityAsyncTask task;
	/**
	 * Ticked staff keyed by id, so ticking the same person again after a reload still keeps one
	 * entry; its values are what the done button delivers.
	 */
	private Map<String, Staff> selectedDatas = new HashMap<>(0);
	
	/**
	 * May stay null, in which case done only closes the screen.
	 */
	public
	SearchStaffsListener listener;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// This sets the host activity's window, not just this fragment, so that the keyboard
		// neither resizes nor pans it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createContentView(R.layout.search_staffs);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleView.setText(R.string.select_CC);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(this);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean result = false;
				// Acting only on ACTION_UP runs one search per Enter press, and returning true
				// consumes the key event.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					query = Strings.toString(searchEditText.getText());
					loadData(false);
					result = true;
				}
				return result;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Typing alone never searches. Only a field that has just become empty reloads,
				// with query set to match the field.
				if ("".equals(Strings.toString(searchEditText.getText()))) {
					query = Strings.toString(searchEditText.getText());
					loadData(false);
				}

			}
		});
		// The touch, adapter and item listeners go on the inner ListView held by the
		// pull-to-refresh wrapper.
		ListView listView = pullToRefreshView.getRefreshableView();
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Any touch on the list hides the keyboard; returning false lets the list still
				// scroll and take clicks.
				imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				return false;
			}
		};
		listView.setOnTouchListener(touchListener);
		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// Rows reporting id -1 are ignored; otherwise the id, not pos, is used as the
				// dataSource index.
				if (id > -1) {
					Adapter.ViewHolder viewHolder = (Adapter.ViewHolder) view.getTag();
					Staff staff = adapter.dataSource.get((int) id);
					// The new state is the reverse of what the row's box shows; the model flag is
					// set as well, so a recycled row redraws with the right tick.
					boolean checked = (!viewHolder.checkBox.isChecked()) ? true : false;
						staff.checked = checked;
						viewHolder.checkBox.setChecked(checked);
					if (checked) {
						selectedDatas.put(staff.id, staff);
					} else {
						selectedDatas.remove(staff.id);
					}
				}
			}
		});
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up fetches the next page and appends it, while pull-down reloads from the
				// start.
				loadData(true);
			}
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(false);
			}
		});
		loadData(false);
	}

	/**
	 * isUp true means fetch the page after the last shown row; false means reload from the start
	 * and replace the list.
	 */
	private void loadData(final boolean isUp) {
		if (task != null) {
			task.cancel();
			task = null;
		}
		task = new NetEntityAsyncTask<ListEntity<Staff>>(getActivity()) {
			@Override
			protected ListEntity<Staff> doInBackground() throws Exception {
				String staffNo = "";
				// A page load sends the id of the last row as the cursor, so with 20 rows
				// dataSource.get(19).id is sent; a fresh load sends an empty string.
				if (isUp) {
					int size = adapter.dataSource.size();
					Staff staff = adapter.dataSource.get(size - 1);
					staffNo = staff.id;
				}
				return net().searchStaffs(staffNo, query);
			}

			@Override
			protected void success(ListEntity<Staff> entity) throws Exception {
				// The pull animation is ended before the list changes.
				refreshComplete();
				if (!isUp) {
					adapter.dataSource.clear();
				}
				// A null or empty datas adds nothing, but the list is still redrawn and the paging
				// mode still updated.
				if (!CollectionUtils.isEmpty(entity.datas)) {
					adapter.dataSource.addAll(entity.datas);
				}
				adapter.notifyDataSetChanged();
				// When more pages exist only pulling from the end stays on, so pull-down refresh
				// is no longer offered; otherwise all pulling is switched off.
				if (entity.hasMore) {
					pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				} else {
					pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
				}

				// The no-data message depends on the merged list, so an empty next page after
				// earlier rows shows nothing.
				if(adapter.dataSource.isEmpty()) {
					showErrorText(getString(R.string.no_data), Toast.LENGTH_SHORT);
				}
			}

			@Override
			protected void showProgress() {
				// Page loads skip the progress indicator and leave the pull footer as the only
				// sign of loading.
				if (!isUp) {
					super.showProgress();
				}
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// refreshComplete is repeated here so that the pull state is cleared in this path
				// too, not only in success.
				refreshComplete();
				super.onFinally();
			}

			private void refreshComplete() {
				if (pullToRefreshView != null) {
					pullToRefreshView.onRefreshComplete();
				}
			}
		};

		task.execute();
	}

	@Override
	public void onClick(View view) {
		// The selected staff go to the listener first, then the back press closes the screen.
		if (view == doneButton) {
            if (listener != null)
			    listener.onSearchStaffsSelect(selectedDatas.values());
            getActivity().onBackPressed();
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getView is used for the window token, so this is skipped before the view exists.
		if (!isVisibleToUser && getView() != null) {
			searchEditText.clearFocus();
			imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	/**
	 * Each row's tick comes from staff.checked rather than from the view, so ticks survive row
	 * recycling.
	 */
	private class Adapter extends DataAdapter<Staff> {
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			Staff staff = dataSource.get(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater(null).inflate(R.layout.search_staffs_item, null);
				assert convertView != null;
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
				viewHolder.emailView = (TextView) convertView.findViewById(R.id.emailView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.checkBox.setChecked(staff.checked);
			viewHolder.textView.setText(staff.nick);
			viewHolder.emailView.setText(staff.email);
			return convertView;
		}

		class ViewHolder {
			CheckBox checkBox;
			TextView textView;
			TextView emailView;
		}
	}
}
