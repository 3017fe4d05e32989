/*
 * Shows sign-card approvals on two tabs, one for items still in approval
 * (SigncardApprovalingFragment) and one for approved items (SigncardApprovedFragment), under a
 * search title bar. onActivityCreated first sets up the title and search hint, then builds the
 * tabs. supplyMyTypeTabs fills myTypeTabs, MyPagerAdapter makes the pages from that list, and
 * TitleIndicator follows the pager through this class's OnPageChangeListener callbacks.
 * onPageSelected keeps myTypeCurrentTab up to date, and searchRequest uses it to pick the tab that
 * receives the search fields.
 */
package com.pelrotia.vantop.ui.signcardapproval;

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

import java.util.ArrayList;
import java.util.List;

public class SigncardApprovalsFragment extends SearchBaseFragment implements
        ViewPager.OnPageChangeListener {

    private ViewPager myTypeViewPager;
    private TitleIndicator myTypeIndicator;
    /**
     * Tab ids, which are also the tabs' positions in myTypeTabs and in the pager.
     */
    private int FRAGMENT_ONE = 0;
    private int FRAGMENT_TWO = 1;
    /**
     * The tab index at the moment the pager last came to rest. It is -1 until initMyTypeViews
     * runs.
     */
    private int myTypeLastTab = -1;
    /**
     * Index into myTypeTabs of the visible page. searchRequest uses it to choose which tab to
     * search.
     */
    int myTypeCurrentTab = 0;
    private MyPagerAdapter myTypeViewPagerAdapter = null;
    private ArrayList<TabInfo> myTypeTabs = new ArrayList<TabInfo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout is stored in the inherited view field, because initMyTypeViews looks
        // up the pager and indicator there later.
        view = inflater.inflate(R.layout.fragment_signcard_approvals, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so view already holds the layout that both init methods search.
        initView();
        initMyTypeViews();
    }

    private void initView() {
        initTitleLayout();
        setTitleText(getString(R.string.sign_card_approval));
        // The keyword field asks for a staff name. searchRequest reads its text as the keyword.
        serchContextView.setHint(getResources().getString(R.string.input_staffName));
    }

    private void initMyTypeViews() {
        // supplyMyTypeTabs appends to myTypeTabs and returns the index of the tab to open first. A
        // view built again (its fragment reattached) starts from no tabs.
        myTypeTabs.clear();
        myTypeCurrentTab = supplyMyTypeTabs(myTypeTabs);
        myTypeViewPagerAdapter = new MyPagerAdapter(getActivity(), getChildFragmentManager(),
                myTypeTabs);
        myTypeViewPager = (ViewPager) view.findViewById(R.id.my_type_pager);
        myTypeViewPager.setAdapter(myTypeViewPagerAdapter);
        myTypeViewPager.setOnPageChangeListener(this);
        // The limit equals the tab count, so the pager keeps both pages alive. Switching tabs does
        // not rebuild a page or lose its loaded list.
        myTypeViewPager.setOffscreenPageLimit(myTypeTabs.size());

        myTypeIndicator = (TitleIndicator) view.findViewById(R.id.my_type_title);

        // The indicator gets the same tab list as the adapter, so its titles line up with the
        // pages.
        myTypeIndicator.init(myTypeCurrentTab, myTypeTabs, myTypeViewPager);
        myTypeViewPager.setCurrentItem(myTypeCurrentTab);
        myTypeLastTab = myTypeCurrentTab;
    }

    /**
     * Adds the two tabs in pager order and returns FRAGMENT_ONE (0) as the tab to open first.
     */
    public int supplyMyTypeTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(FRAGMENT_ONE, getString(R.string.approvaling),
                SigncardApprovalingFragment.class));
        tabs.add(new TabInfo(FRAGMENT_TWO, getString(R.string.approved),
                SigncardApprovedFragment.class));
        return FRAGMENT_ONE;
    }

    /**
     * Passes the keyword text and both date texts to the fragment of the current tab, cast to
     * BaseFragment. A date text of "无" is turned into an empty filter by the child's loadData.
     */
    @Override
    public void searchRequest() {
        ((BaseFragment) myTypeTabs.get(myTypeCurrentTab).getFragment())
                .searchRequest(serchContextView.getText().toString()
                        , startTimeView.getText().toString(), endTimeView.getText().toString());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Turns the page position into an absolute pixel offset for the indicator. For example,
        // with width 1080, margin 0, position 1 and an offset of 200 px, the value is 1080 * 1 +
        // 200 = 1280.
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
