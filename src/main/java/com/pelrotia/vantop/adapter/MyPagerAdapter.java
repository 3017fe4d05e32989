package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelrotia.vantop.view.TabInfo;

import java.util.ArrayList;

/**
 * One page per TabInfo, with the tab's fragment. The fragment shown for a tab, new or restored
 * by the fragment manager, is recorded in its TabInfo.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<TabInfo> tabs;

    public MyPagerAdapter(Context context, FragmentManager fm, ArrayList<TabInfo> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).createFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tabs.get(position).setFragment(fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
