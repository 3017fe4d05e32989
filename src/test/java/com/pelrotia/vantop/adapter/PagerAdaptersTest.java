/*
 * Exercises the pager pieces: InfinitePagerAdapter wrapping a four-page adapter inside
 * InfiniteViewPager, and MyPagerAdapter driven by TitleIndicator over a plain ViewPager. The inner
 * Pages adapter records the page the pager shows as primary, so the tests read the real page shown
 * from that view's text. PageFragment gives each tab a bare view. ShadowLooper.idleMainLooper runs
 * queued main-thread work after each setup or turn, so the pager has laid out and chosen its
 * primary item before any assertion.
 */
package com.pelrotia.vantop.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotia.vantop.InfiniteViewPager;
import com.pelrotia.vantop.view.TabInfo;
import com.pelrotia.vantop.view.TitleIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PagerAdaptersTest {

    /** Four pages, each a TextView showing its index; primary is the page the pager shows. */
    static class Pages extends PagerAdapter {
        /**
         * setPrimaryItem overwrites this on every call; it stays null until the pager first lays
         * out.
         */
        TextView primary;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            primary = (TextView) object;
        }

        @Override
        public int getCount() {
            // The count is fixed, and the infinite adapter maps its wide range of positions onto
            // these four pages.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView view = new TextView(container.getContext());
            view.setText(String.valueOf(position));
            // The view is added to the container and also returned as the page's key, because
            // isViewFromObject compares view and key by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A bare view is enough, since the test only checks which fragments exist and whether
            // they are added.
            return new TextView(getActivity());
        }
    }

    @Test
    public void infinitePagerTurnsRoundTheRealPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfiniteViewPager pager = new InfiniteViewPager(activity);
        activity.setContentView(pager);
        Pages pages = new Pages();
        InfinitePagerAdapter adapter = new InfinitePagerAdapter(pages);
        // The second argument names the real page to start on.
        pager.setAdapter(adapter, 2);
        ShadowLooper.idleMainLooper();

        assertEquals(4, adapter.getRealCount());
        // Real page 2 sits in the middle of the range, so the user can turn both ways.
        assertEquals(4002, pager.getCurrentItem());
        assertEquals("2", pages.primary.getText().toString());
        // The text shown follows the position modulo 4: 4002 gives page 2, turning two pages
        // reaches 4004 and page 0, and turning back one reaches 4003 and page 3.
        pager.pageTurn(2);
        ShadowLooper.idleMainLooper();
        assertEquals("0", pages.primary.getText().toString());
        pager.pageTurn(-1);
        ShadowLooper.idleMainLooper();
        assertEquals("3", pages.primary.getText().toString());
    }

    @Test
    public void infinitePagerWithoutAdapterIgnoresTheItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfiniteViewPager pager = new InfiniteViewPager(activity);
        pager.setAdapter(new InfinitePagerAdapter(new Pages()), 2);
        // clearing the pager, then a page of none
        pager.setAdapter(null);
        // With no adapter set, this call must return without error; the test proves that simply by
        // getting past it.
        pager.setCurrentItem(1);
        assertNull(pager.getAdapter());
    }

    @Test
    public void tabsRecordTheirFragmentsAndTitlesTurnThePager() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TitleIndicator indicator = new TitleIndicator(activity, null);
        ViewPager pager = new ViewPager(activity);
        // The pager gets a view id, which fragment transactions use to place fragments in their
        // container.
        pager.setId(0x1234);
        root.addView(indicator);
        root.addView(pager);
        activity.setContentView(root);
        ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(new TabInfo(0, "To do", PageFragment.class));
        tabs.add(new TabInfo(1, "Messages", PageFragment.class));
        tabs.add(new TabInfo(2, "Done", PageFragment.class));
        pager.setAdapter(new MyPagerAdapter(activity, activity.getSupportFragmentManager(), tabs));
        indicator.init(0, tabs, pager);
        ShadowLooper.idleMainLooper();

        // After the first layout the first tab already holds its fragment, but the third tab,
        // beyond the pages built around page 0, has none yet.
        assertTrue(tabs.get(0).getFragment() instanceof PageFragment);
        assertNull(tabs.get(2).getFragment());
        // A tap on a title turns the pager to that page, whose fragment its tab then holds.
        indicator.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.get(2).getFragment() instanceof PageFragment);
        assertTrue(tabs.get(2).getFragment().isAdded());

        // updateTitle changes both the indicator's label and the TabInfo name, so the two stay
        // equal.
        indicator.updateTitle(1, "Messages 5");
        assertEquals("Messages 5", ((TextView) indicator.getChildAt(1)).getText().toString());
        assertEquals("Messages 5", tabs.get(1).getName());
    }
}
