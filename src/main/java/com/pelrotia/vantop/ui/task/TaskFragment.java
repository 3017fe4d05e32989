/*
 * Shows the to-do screen as two tabs, tasks (TaskListFragment) and messages (MessageListFragment),
 * under a search title bar with the back text hidden. onActivityCreated sets up the title and then
 * the pager. The pager is a ViewPagerCompat, which gets its tab list from supplyMyTypeTabs and has
 * TitleIndicator follow it through this class's page-change callbacks. onPageSelected keeps
 * myTypeCurrentTab current, and searchRequest forwards the search fields to that tab's fragment.
 */
package com.pelrotia.vantop.ui.task;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.MyPagerAdapter;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.base.SearchBaseFragment;
import com.pelrotia.vantop.view.TabInfo;
import com.pelrotia.vantop.view.TitleIndicator;
import com.pelrotia.vantop.view.ViewPagerCompat;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends SearchBaseFragment implements
        ViewPager.OnPageChangeListener {

    private ViewPagerCompat myTypeViewPager;
    private TitleIndicator myTypeIndicator;
    private int FRAGMENT_ONE = 0;
    private int FRAGMENT_TWO = 1;
    /**
     * Tab index recorded when paging last came to rest, starting at -1.
     */
    private int myTypeLastTab = -1;
    /**
     * Visible tab index, used by searchRequest to pick the target fragment.
     */
    int myTypeCurrentTab = 0;
    private MyPagerAdapter myTypeViewPagerAdapter = null;
    private ArrayList<TabInfo> myTypeTabs = new ArrayList<TabInfo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in the inherited view field so initMyTypeViews can find the pager and indicator.
        view = inflater.inflate(R.layout.fragment_task, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initMyTypeViews();
    }

    private void initView() {
        initTitleLayout();
        setTitleText(getString(R.string.todo_task));
        serchContextView.setHint(getResources().getString(R.string.input_keyword));
        // INVISIBLE keeps the back text's space in the title bar while hiding it.
        backTxt.setVisibility(View.INVISIBLE);
    }

    private void initMyTypeViews() {
        // Tabs are supplied only while the list is empty. When the view is built again, the
        // existing TabInfo list and myTypeCurrentTab are reused instead of adding two more tabs.
        if (myTypeTabs != null && myTypeTabs.size() == 0) {
            myTypeCurrentTab = supplyMyTypeTabs(myTypeTabs);
        }

        myTypeViewPagerAdapter = new MyPagerAdapter(getActivity(), getChildFragmentManager(),
                myTypeTabs);
        myTypeViewPager = (ViewPagerCompat) view.findViewById(R.id.my_type_pager);
        myTypeViewPager.setAdapter(myTypeViewPagerAdapter);
        myTypeViewPager.setOnPageChangeListener(this);
        // With two tabs the limit is 2, so both pages stay alive and keep their loaded lists
        // across switches.
        myTypeViewPager.setOffscreenPageLimit(myTypeTabs.size());

        myTypeIndicator = (TitleIndicator) view.findViewById(R.id.my_type_title);
        // The indicator and the pager share one tab list, so titles and pages stay in step.
        myTypeIndicator.init(myTypeCurrentTab, myTypeTabs, myTypeViewPager);
        myTypeViewPager.setCurrentItem(myTypeCurrentTab);
        myTypeViewPager.setViewTouchMode(true);
        myTypeLastTab = myTypeCurrentTab;
    }

    /**
     * Adds the tasks tab and then the messages tab, and returns 0 so the tasks tab opens first.
     */
    public int supplyMyTypeTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(FRAGMENT_ONE, getString(R.string.todo_task),
                TaskListFragment.class));
        tabs.add(new TabInfo(FRAGMENT_TWO, getString(R.string.info),
                MessageListFragment.class));
        return FRAGMENT_ONE;
    }

    /**
     * The keyword and date texts go to the current tab's fragment. TaskListFragment or
     * MessageListFragment then restarts its paging from "1" with these filters.
     */
    @Override
    public void searchRequest() {
        ((BaseFragment) myTypeTabs.get(myTypeCurrentTab).getFragment())
                .searchRequest(serchContextView.getText().toString()
                        , startTimeView.getText().toString(), endTimeView.getText().toString());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator needs an absolute pixel offset. For example, with width 720, margin 0,
        // position 1 and an offset of 100 px, the value is 720 + 100 = 820.
        myTypeIndicator
                .onScrolled((myTypeViewPager.getWidth() + myTypeViewPager.getPageMargin())
                        * position + positionOffsetPixels);

    }

    @Override
    public void onPageSelected(int position) {
        myTypeIndicator.onSwitched(position);
        myTypeCurrentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The last tab is recorded only after scrolling settles.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            myTypeLastTab = myTypeCurrentTab;
        }
    }

}
