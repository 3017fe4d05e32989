/*
 * Pages through salary projects in an infinite view pager with one SalaryProjPageFragment per
 * project, and loads a year of months at a time when a page is pulled. onCreate reads the project
 * list, year labels, start year index and selected item id, indexes the projects by "itemId" and
 * finds the starting page. onActivityCreated wires the buttons and builds one reused
 * SalaryProjPageAsyncTask. It wraps a FragmentStatePagerAdapter in InfinitePagerAdapter and
 * cancels the task on each page change. projectPageRefresh sets the task's direction, view and
 * year before execute, and success merges fetched months into the shared project maps.
 */
package com.pelrotia.vantop.ui.salaries;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.InfiniteViewPager;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.InfinitePagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SalaryProjectFragment extends RoboFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private List<Map<String, Object>> dataList;
    /**
     * Maps each itemId to its project map. These are the same objects as in dataList, so months
     * merged into them appear in pages rebuilt from dataList.
     */
    private Map<String, Map<String, Object>> itemMap;

    @InjectView(R.id.salary_project_left_button)
    ImageButton leftButton;
    @InjectView(R.id.salary_project_right_button)
    ImageButton rightButton;
    @InjectView(R.id.salary_project_viewPager)
    InfiniteViewPager viewPager;
    PagerAdapter pagerAdapter;
    @Inject
    FragmentManager fm;
    /**
     * Index of the page for the selected item; stays 0 when no id matches.
     */
    private int pos;
    /**
     * Project count before any doubling; page labels run from 1 to this value.
     */
    private int realSize;
    /**
     * Both indexes start at the same year. Pull down moves yearDownIndex toward 0 and pull up
     * moves yearUpIndex toward years.length - 1, each independently.
     */
    private int yearUpIndex;
    private int yearDownIndex;
    private String[] years;
    private String password;
    private SalaryProjPageAsyncTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        dataList = (List<Map<String, Object>>) bundle.getSerializable("dataList");
        realSize = dataList.size();
        // Lists of two or three projects are doubled (2 becomes 4, 3 becomes 6) with the same map
        // objects. A single project, or four or more, is left as is.
        if (dataList.size() > 1 && dataList.size() < 4) {
            dataList.addAll(dataList);
        }
        yearUpIndex = yearDownIndex = bundle.getInt("yearIndex");
        years = bundle.getStringArray("years");
        String selItemId = bundle.getString("itemId");

        password = bundle.getString("password");

        itemMap = new HashMap<>(dataList.size());
        for (int i = 0, size = dataList.size(); i < size; i++) {
            Map<String, Object> m = dataList.get(i);
            // Every entry needs a non-null "itemId", since equals is called on it.
            String itemId = (String) m.get("itemId");

            itemMap.put(itemId, m);
            // With a doubled list the second copy also matches and overwrites pos. With 3 projects
            // and index 1 selected, the matches are 1 and 4, so pos is 4.
            if (itemId.equals(selItemId)) {
                pos = i;
            }
        }

        if (itemMap.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.salary_project, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // One task instance is reused for every pull; its public fields are overwritten before
        // each execute.
        task = new SalaryProjPageAsyncTask(getActivity()) {
            @Override
            public Map doInBackground() throws Exception {
                // yearIndex is set by projectPageRefresh before execute.
                return net().salaryProject(years[yearIndex], password);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void success(Map map) throws Exception {
                if (map == null) return;
                List<Map<String, Object>> payList = (List<Map<String, Object>>) map.get("data");
                if (payList != null && payList.size() > 0) {
                    // onFinally calls refreshComplete again, but the null check there makes the
                    // second call do nothing.
                    refreshComplete();
                    for (Map<String, Object> m : payList) {
                        String itemId = (String) m.get("itemId");
                        List<Map<String, Object>> list = (List<Map<String, Object>>) m.get("items");
                        Map<String, Object> curItem = itemMap.get(itemId);
                        if (curItem == null) {
                            curItem = new HashMap<>();
                        }
                        List<Map<String, Object>> curMonthList = (List<Map<String, Object>>) curItem.get("items");
                        if (curMonthList == null) {
                            curItem.put("items", list);
                        } else {
                            String mon = null;
                            String curMon = null;
                            if (type == EventType.DownRefresh) {
                                if (list.size() > 0) mon = (String) list.get(0).get("month");
                                if (curMonthList.size() > 0) curMon = (String) curMonthList.get(0).get("month");
                                if (mon == null || curMon == null) {
                                    curMonthList.addAll(0, list);
                                } else if (Integer.valueOf(mon) < Integer.valueOf(curMon)) {
                                    curMonthList.addAll(0, list);
                                }
                            } else {
                                if (list.size() > 0) mon = (String) list.get(list.size() - 1).get("month");
                                if (curMonthList.size() > 0)
                                    curMon = (String) curMonthList.get(curMonthList.size() - 1).get("month");
                                if (mon == null || curMon == null) {
                                    curMonthList.addAll(list);
                                } else if (Integer.valueOf(mon) > Integer.valueOf(curMon)) {
                                    curMonthList.addAll(list);
                                }

                            }

                        }
                    }
                    // Because getItemPosition returns POSITION_NONE, notifying makes the pager
                    // recreate its pages, and they rebuild from the updated maps.
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                refreshComplete();
                super.onFinally();
            }

            // Clearing refreshView makes completion fire only once for each pull.
            private void refreshComplete() {
                if (task.refreshView != null) {
                    task.refreshView.onRefreshComplete();
                    task.refreshView = null;
                }
            }
        };
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(fm) {
            @Override
            public int getCount() {
                return dataList.size();
            }

            // Copies only the top-level map, so the "items" list stays shared with dataList. The
            // page label is position % realSize + 1: with 3 projects doubled to 6, position 4
            // shows page 2.
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                Map m = dataList.get(position);
                HashMap<String, Object> dataMap = new HashMap<>(m.size());
                dataMap.putAll(m);
                bundle.putSerializable("dataMap", dataMap);
                bundle.putInt("page", position % realSize + 1);
                bundle.putInt("pageCount", realSize);
                SalaryProjPageFragment fragment = new SalaryProjPageFragment();
                fragment.onRefreshlistener = SalaryProjectFragment.this;
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        };
        pagerAdapter = new InfinitePagerAdapter(adapter);
        viewPager.setAdapter(pagerAdapter, pos);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Calls cancel on the shared task whenever another page is selected.
                task.cancel();
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        projectPageRefresh(refreshView, SalaryProjPageAsyncTask.EventType.DownRefresh);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        projectPageRefresh(refreshView, SalaryProjPageAsyncTask.EventType.UpRefresh);
    }

    /**
     * At either end of years only a toast is shown and yearIndex keeps its last value. The task still
     * runs, and success then skips months that are already present.
     */
    public void projectPageRefresh(PullToRefreshBase<ListView> refreshView, SalaryProjPageAsyncTask.EventType type) {
        // Example: start index 2 with four years. Successive pulls down load years 1 and then 0.
        // Pulls up load year 3, and the next one only shows a toast.
        task.type = type;
        task.refreshView = refreshView;
        if (type == SalaryProjPageAsyncTask.EventType.DownRefresh) {
            if (yearDownIndex - 1 >= 0) {
                yearDownIndex--;
                task.yearIndex = yearDownIndex;
            } else {
                Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
            }
        } else if (type == SalaryProjPageAsyncTask.EventType.UpRefresh) {
            if (yearUpIndex + 1 < years.length) {
                yearUpIndex++;
                task.yearIndex = yearUpIndex;
            } else {
                Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
            }
        }

        task.execute();
    }

    @Override
    public void onClick(View view) {
        if (view == leftButton) {
            viewPager.pageTurn(-1);
        } else if (view == rightButton) {
            viewPager.pageTurn(1);
        }
    }
}
