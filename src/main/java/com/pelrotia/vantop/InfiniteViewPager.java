/*
 * Starts real page positions at 1000 times the real page count of an InfinitePagerAdapter, leaving
 * room to swipe both ways from the start; any other adapter gets offset 0. Both setAdapter
 * overloads go through the offset mapping in setCurrentItem.
 */
package com.pelrotia.vantop;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.pelrotia.vantop.adapter.InfinitePagerAdapter;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void setAdapter(PagerAdapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(PagerAdapter adapter, int startAtRealIndex){
        super.setAdapter(adapter);
        setCurrentItem(startAtRealIndex);
    }

    @Override
    public void setCurrentItem(int item) {
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            // Maps a real index onto the middle of the range so the pager can scroll both ways.
            // With an InfinitePagerAdapter whose real count is 4, an item of 2
            // becomes 4000 + 2 = 4002.
            super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()));
        }
    }

    /**
     * Moves by relativePage from the raw pager position, skipping the offset mapping in
     * setCurrentItem.
     */
    public void pageTurn(int relativePage) {
        int item = super.getCurrentItem() + relativePage;
        super.setCurrentItem(item);
    }

    private int getOffsetAmount() {
        int offset;
        // An adapter that is not an InfinitePagerAdapter gets offset 0, so setCurrentItem only
        // wraps the item by the count.
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter)getAdapter();
            offset = infAdapter.getRealCount() * 1000;
        } else {
            offset = 0;
        }
        return offset;
    }
}
