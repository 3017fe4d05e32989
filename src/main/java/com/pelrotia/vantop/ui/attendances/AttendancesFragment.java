/*
 * Hosts the punch-card screen: a ViewPager with two tabs, a punch-card page and the
 * AttendanceListFragment record list, kept in step with a TitleIndicator. onCreateView inflates
 * the layout, and onActivityCreated sets the title and builds the tabs. The search methods rely on
 * those views, so they must not run before it. searchRequest, skipFragment and searchToday each
 * switch to the record tab and pass it a date range: the search fields' text, the no_time label
 * for both ends, or today's date for both ends. The page-change callbacks move the indicator and
 * track the current and last tabs, and onDestroy resets static Bimp fields.
 */
package com.pelrotia.vantop.ui.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.MyPagerAdapter;
import com.pelrotia.vantop.base.AttendancesSearchFragment;
import com.pelrotia.vantop.controllers.Bimp;
import com.pelrotia.vantop.view.TabInfo;
import com.pelrotia.vantop.view.TitleIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttendancesFragment extends AttendancesSearchFragment implements ViewPager.OnPageChangeListener {
    /**
     * These ids also serve as list and pager indices, because supplyMyTypeTabs adds the tabs in
     * this order.
     */
    private int FRAGMENT_ONE = 0;
    private int FRAGMENT_TWO = 1;

    private TitleIndicator myTypeIndicator;
    private ViewPager myTypeViewPager;
    /**
     * Stays -1 until initMyTypeViews records the starting tab.
     */
    private int myTypeLastTab = -1;
    int myTypeCurrentTab = 0;
    private MyPagerAdapter myTypeViewPagerAdapter = null;

    private ArrayList<TabInfo> myTypeTabs = new ArrayList<TabInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.activity_attendances_list, container, false);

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
        setTitleText(getString(R.string.my_punch_card));
    }

    private void initMyTypeViews() {
        // A view built again (its fragment reattached) starts from no tabs.
        myTypeTabs.clear();
        // The returned index, 0, becomes the tab shown first.
        myTypeCurrentTab = supplyMyTypeTabs(myTypeTabs);
        myTypeViewPagerAdapter = new MyPagerAdapter(getActivity(), getChildFragmentManager(), myTypeTabs);
        myTypeViewPager = (ViewPager) view.findViewById(R.id.my_type_pager);
        myTypeViewPager.setAdapter(myTypeViewPagerAdapter);
        myTypeViewPager.setOnPageChangeListener(this);
        // The page limit equals the tab count, 2, so neither page is torn down when the other is
        // shown.
        myTypeViewPager.setOffscreenPageLimit(myTypeTabs.size());
        myTypeIndicator = (TitleIndicator) view.findViewById(R.id.my_type_title);
        myTypeIndicator.init(myTypeCurrentTab, myTypeTabs, myTypeViewPager);
        myTypeViewPager.setCurrentItem(myTypeCurrentTab);
        myTypeLastTab = myTypeCurrentTab;
    }

    public int supplyMyTypeTabs(List<TabInfo> tabs) {

        tabs.add(new TabInfo(FRAGMENT_ONE, getString(R.string.punch_card), MyAttendanceFragment.class));
        tabs.add(new TabInfo(FRAGMENT_TWO, getString(R.string.record), AttendanceListFragment.class));

        return FRAGMENT_ONE;
    }

    @Override
    public void searchRequest() {
        myTypeViewPager.setCurrentItem(FRAGMENT_TWO);
        myTypeIndicator.setCurrentTab(FRAGMENT_TWO);
        // The cast holds because this tab was registered with AttendanceListFragment. The empty
        // type argument is not read by that fragment's searchRequest.
        AttendanceListFragment fragment = (AttendanceListFragment) myTypeTabs.get(FRAGMENT_TWO).getFragment();
        fragment.searchRequest("", startTimeView.getText().toString(), endTimeView.getText().toString());
    }

    public void skipFragment() {
        myTypeViewPager.setCurrentItem(FRAGMENT_TWO);
        myTypeIndicator.setCurrentTab(FRAGMENT_TWO);
        AttendanceListFragment fragment = (AttendanceListFragment) myTypeTabs.get(FRAGMENT_TWO).getFragment();
        // The list fragment's background step turns the no_time label into empty date strings.
        fragment.searchRequest("", getString(R.string.no_time), getString(R.string.no_time));
    }

    public void searchToday() {

        myTypeViewPager.setCurrentItem(FRAGMENT_TWO);
        myTypeIndicator.setCurrentTab(FRAGMENT_TWO);

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        AttendanceListFragment fragment = (AttendanceListFragment) myTypeTabs.get(FRAGMENT_TWO).getFragment();
        // Start and end are both today's date in yyyy-MM-dd form, so only today's records are
        // requested.
        fragment.searchRequest("", dateFormat.format(calendar.getTime()), dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Converts the page position to a pixel offset. For example, a width of 1080, a margin of
        // 0, position 1 and an offset of 200 give 1280.
        myTypeIndicator.onScrolled((myTypeViewPager.getWidth() + myTypeViewPager.getPageMargin()) * position + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {

        myTypeIndicator.onSwitched(position);
        myTypeCurrentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The last tab is recorded only once scrolling has settled.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            myTypeLastTab = myTypeCurrentTab;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Bimp.max = 0;
        Bimp.drr.clear();
        Bimp.bmp.clear();
    }

}
