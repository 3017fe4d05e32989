package com.pelrotia.vantop.ui.organizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Taps and looks of the organisation, work group and profile tests: views found by the text they
 * show, list rows by the text of their views, the screen on top.
 */
public class Ui {

    /** Taps the view after a second, so that the screens' double-click guard lets it through. */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The one view under root that shows exactly this text, once it shows. */
    public static TextView find(View root, String text) throws InterruptedException {
        List<TextView> found = new ArrayList<>();
        AppSetup.waitFor(() -> {
            found.clear();
            found.addAll(views(root, text));
            return !found.isEmpty();
        });
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    public static List<TextView> views(View root, String text) {
        ArrayList<View> all = new ArrayList<>();
        root.findViewsWithText(all, text, View.FIND_VIEWS_WITH_TEXT);
        List<TextView> found = new ArrayList<>();
        for (View each : all) {
            if (each instanceof TextView && text.equals(((TextView) each).getText().toString())) {
                found.add((TextView) each);
            }
        }
        return found;
    }

    public static void tapText(View root, String text) throws InterruptedException {
        tap(find(root, text));
    }

    /** The texts of the list's rows (headers and footers left out), each row's shown texts joined by "|". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The n-th row (from 0, headers left out), as the list's adapter makes it. */
    public static View row(ListView list, int n) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
    }

    /** Taps the list row that shows this text, once it is there; returns the row view. */
    public static View tapRow(ListView list, String text) throws InterruptedException {
        int[] at = {-1};
        AppSetup.waitFor(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
                if (!views(adapter.getView(i, null, list), text).isEmpty()) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        View row = list.getAdapter().getView(at[0], null, list);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.performItemClick(row, at[0], list.getAdapter().getItemId(at[0]));
        ShadowLooper.idleMainLooper();
        return row;
    }

    /** The shown texts under view, joined by "|". */
    public static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            s.append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup && view.getVisibility() == View.VISIBLE) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    s.append(s.length() > 0 ? "|" : "").append(child);
                }
            }
        }
        return s.toString();
    }

    /** Drags the finger up over a pull-to-refresh view, as a user pulls for the next page. */
    public static void pullUp(View pull) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 600, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The screen pushed on top, once it is of this class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) throws InterruptedException {
        AppSetup.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)));
        return (T) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the home screen's tab; returns its screen's view. */
    public static View tab(HomeActivity home, int tab) {
        home.getTabHost().setCurrentTab(tab);
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(R.id.tabcontent).getView();
    }

    /** Opens the tab and taps its menu item with this tag. */
    public static void menu(HomeActivity home, int tab, String tag) {
        View item = tab(home, tab).findViewWithTag(tag);
        assertNotNull(tag, item);
        tap(item);
    }

    /** Taps the list's row at position, header or not. */
    public static void tapPosition(ListView list, int position) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
