package com.pelrotia.vantop.view;

import android.support.v4.app.Fragment;

/**
 * One tab of a TitleIndicator and its page: the title and the page's fragment class. The pager
 * adapter records the fragment it shows for the tab.
 */
public class TabInfo {

    private final int id;
    private String name;
    private final Class<? extends Fragment> fragmentClass;
    private Fragment fragment;

    public TabInfo(int id, String name, Class<? extends Fragment> fragmentClass) {
        this.id = id;
        this.name = name;
        this.fragmentClass = fragmentClass;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A new instance of the page's fragment class.
     */
    public Fragment createFragment() {
        try {
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + fragmentClass.getName(), e);
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
