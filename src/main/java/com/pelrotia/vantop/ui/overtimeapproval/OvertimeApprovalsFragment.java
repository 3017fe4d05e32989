/*
 * Hosts the overtime approval screens as two pager tabs under a title indicator, pending first and
 * approved second, with a shared search bar and a type picker. At start it fetches the overtime
 * type map. The picker lists the map's values, and a search maps the chosen index back to a key.
 * Each search goes to the fragment of the tab currently selected, which onPageSelected keeps up to
 * date, and the chosen type is cleared afterwards.
 */
package com.pelrotia.vantop.ui.overtimeapproval;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.MyPagerAdapter;
import com.pelrotia.vantop.base.BaseFragment;
import com.pelrotia.vantop.base.SearchBaseFragment;
import com.pelrotia.vantop.utils.MapUtils;
import com.pelrotia.vantop.view.ItemPicker;
import com.pelrotia.vantop.view.TabInfo;
import com.pelrotia.vantop.view.TitleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 放所有审批的Fragment
 */
public class OvertimeApprovalsFragment extends SearchBaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * These tab ids are also the pager positions of the pending and approved tabs.
     */
    private int FRAGMENT_ONE = 0;
    private int FRAGMENT_TWO = 1;
    private TitleIndicator myTypeIndicator;
    private ViewPager myTypeViewPager;
    private int myTypeLastTab = -1;
    int myTypeCurrentTab = 0;
    private MyPagerAdapter myTypeViewPagerAdapter = null;
    private ArrayList<TabInfo> myTypeTabs = new ArrayList<>();
    private String type = "";
    /**
     * Stays empty until the type request succeeds, so a picker opened before then lists nothing.
     */
    private Map<String, String> typeValues = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_overtime_approvals, container, false);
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
        setTitleText(getString(R.string.work_overtime_approval));
        serchContextView.setHint(getResources().getString(R.string.input_staffName));
        getOvertimeParame();
        isShowNewOptionTirle(true, "1");
    }

    //请求参数
    private void getOvertimeParame() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map<String, Object> stringObjectMap) throws Exception {
                typeValues = (Map<String, String>) stringObjectMap.get("data");
            }

            @Override
            public Map<String, Object> doInBackground() throws Exception {
                return net().overtimeTypeParame();
            }
        }.execute();
    }

    private void initMyTypeViews() {
        // A view built again (its fragment reattached) starts from no tabs.
        myTypeTabs.clear();
        // supplyMyTypeTabs returns the tab to open first, the pending one.
        myTypeCurrentTab = supplyMyTypeTabs(myTypeTabs);
        myTypeViewPagerAdapter = new MyPagerAdapter(getActivity(), getChildFragmentManager(), myTypeTabs);
        myTypeViewPager = (ViewPager) view.findViewById(R.id.my_type_pager);
        myTypeViewPager.setAdapter(myTypeViewPagerAdapter);
        myTypeViewPager.setOnPageChangeListener(this);
        // A limit equal to the tab count keeps every page alive while swiping instead of
        // rebuilding it.
        myTypeViewPager.setOffscreenPageLimit(myTypeTabs.size());
        myTypeIndicator = (TitleIndicator) view.findViewById(R.id.my_type_title);
        myTypeIndicator.init(myTypeCurrentTab, myTypeTabs, myTypeViewPager);
        myTypeViewPager.setCurrentItem(myTypeCurrentTab);
        myTypeLastTab = myTypeCurrentTab;
    }

    public int supplyMyTypeTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(FRAGMENT_ONE, getString(R.string.approvaling), OvertimeApprovalingFragment.class));
        tabs.add(new TabInfo(FRAGMENT_TWO, getString(R.string.approved), OvertimeApprovedFragment.class));
        return FRAGMENT_ONE;
    }

    /**
     * 审批类型参数
     */
    @Override
    public void newOptionTask1() {
        // The picker lists the map's values; showItemPicker and searchRequest both read the pick
        // as an int index from this view's tag.
        showItemPicker(new_option_content1, MapUtils.getMapValues(typeValues));
    }

    private void showItemPicker(TextView view, List<String> list) {
        // The picker opens at the last picked index, or at the first item when there is none.
        int select_intex = 0;
        if (view.getTag() != null) {
            select_intex = (int) view.getTag();
        }
        new ItemPicker(getActivity(), view, list, select_intex).showItemPicker();
    }

    @Override
    public void searchRequest() {
        // The tag indexes the values list, so it selects the right key only if getMapKeys and
        // getMapValues give entries in the same order; with no tag the type stays empty.
        List<String> list = MapUtils.getMapKeys(typeValues);
        if (new_option_content1.getTag() != null) {
            type = list.get((int) new_option_content1.getTag());
        }
        BaseFragment fragment = (BaseFragment) myTypeTabs.get(myTypeCurrentTab).getFragment();
        fragment.searchRequest(serchContextView.getText().toString(), startTimeView.getText().toString(), endTimeView.getText().toString(), type);
        // Clearing the tag and type means the next search has no type unless one is picked again.
        new_option_content1.setTag(null);
        type = "";
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator gets an absolute scroll offset: for a 1080-pixel page, no margin, position
        // 1 and 200 pixels in, it receives 1280.
        myTypeIndicator.onScrolled((myTypeViewPager.getWidth() + myTypeViewPager.getPageMargin()) * position + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        myTypeIndicator.onSwitched(position);
        myTypeCurrentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once scrolling settles, the selected tab is recorded as the last tab.
        if (state == ViewPager.SCROLL_STATE_IDLE)
            myTypeLastTab = myTypeCurrentTab;
    }
}
