/*
 * Checks four custom views in bare Robolectric activities by driving them as a user would.
 * SideSelector jumps a list to a letter's first row, SwipeMenuListView opens and closes a row's
 * menu, the app's own AlertDialog hands back typed text, and DateFullDialogView keeps the day
 * within the month. Touches go through touch, which builds a MotionEvent and then runs the main
 * looper, so any work a view posts is done before each assert.
 */
package com.pelrotia.vantop.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.view.swipemenu.SwipeMenu;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuCreator;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuItem;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuListView;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Rows 0-9 under A, 10-19 under C, 20-29 under D, looked up by the letter's char code. */
    static class Contacts extends ArrayAdapter<String> implements SectionIndexer {
        Contacts(Activity activity) {
            super(activity, android.R.layout.simple_list_item_1);
            for (int i = 0; i < 30; i++) {
                // Rows read "A 0" to "A 9", "C 10" to "C 19" and "D 20" to "D 29"; i / 10 picks
                // the letter.
                add("ACD".charAt(i / 10) + " " + i);
            }
        }

        @Override
        public int getPositionForSection(int section) {
            // The section number is a char code: 'C' (67) gives index 1 and position 10, while 'B'
            // is not in "ACD" and gives -1.
            int index = "ACD".indexOf((char) section);
            return index == -1 ? -1 : index * 10;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
        // Runs what the view posted, such as a scroll, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sideSelectorScrollsToTheFirstRowOfTheLetterTouched() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ListView list = new ListView(activity);
        SideSelector selector = new SideSelector(activity);
        root.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The list takes the remaining width by weight; the selector is 40 px wide, so x = 20 is
        // its middle.
        root.addView(selector, new LinearLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        list.setAdapter(new Contacts(activity));
        selector.setListView(list);
        // Creates the letter overlay that shows while the selector is touched.
        selector.createDialogText();
        // Lets layout run, so the selector has a height.
        ShadowLooper.idleMainLooper();
        // Splits the selector's height into 26 letter bands; y = letter × 2.5 is the middle of the
        // third band, C.
        float letter = selector.getHeight() / 26f;

        touch(selector, MotionEvent.ACTION_DOWN, 20, letter * 2.5f);
        assertEquals(10, list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, selector.getDialogText().getVisibility());
        // B has no rows: the list stays where it is.
        touch(selector, MotionEvent.ACTION_MOVE, 20, letter * 1.5f);
        assertEquals(10, list.getFirstVisiblePosition());
        // 3.5 bands lands on D; lifting there leaves the list at 20 and hides the overlay.
        touch(selector, MotionEvent.ACTION_MOVE, 20, letter * 3.5f);
        touch(selector, MotionEvent.ACTION_UP, 20, letter * 3.5f);
        assertEquals(20, list.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, selector.getDialogText().getVisibility());
    }

    @Test
    public void swipedRowShowsItsMenuAndReportsItsPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwipeMenuListView list = new SwipeMenuListView(activity);
        activity.setContentView(list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        adapter.addAll("first", "second", "third");
        list.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem delete = new SwipeMenuItem(list.getContext());
                // A single 90 px item per menu, so a fully open row is scrolled by 90.
                delete.setWidth(90);
                delete.setTitle("Delete");
                menu.addMenuItem(delete);
            }
        });
        final List<String> events = new ArrayList<String>();
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                events.add("menu " + position + " " + index);
                // Returns false; the test then expects the row to be closed again.
                return false;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("item " + position);
            }
        });
        list.setAdapter(adapter);
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        // Row 1 is the one swiped, and y is its vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;

        // A short drag springs back.
        touch(list, MotionEvent.ACTION_DOWN, 200, y);
        // A move from 200 to 170 is 30 px, less than the 90 px menu.
        touch(list, MotionEvent.ACTION_MOVE, 170, y);
        touch(list, MotionEvent.ACTION_UP, 170, y);
        assertEquals(0, row.getScrollX());
        // A long one opens the whole menu.
        touch(list, MotionEvent.ACTION_DOWN, 200, y);
        touch(list, MotionEvent.ACTION_MOVE, 150, y);
        // From 200 to 60 is 140 px, more than the menu's width, yet the row's scroll stops at 90.
        touch(list, MotionEvent.ACTION_MOVE, 60, y);
        touch(list, MotionEvent.ACTION_UP, 60, y);
        assertEquals(90, row.getScrollX());
        // A tap on another row only closes the open one.
        float other = list.getChildAt(0).getTop() + 5;
        // Row 0's top plus 5 px lands inside row 0.
        touch(list, MotionEvent.ACTION_DOWN, 100, other);
        touch(list, MotionEvent.ACTION_UP, 100, other);
        assertEquals(0, row.getScrollX());
        // Neither listener fired: the drags and the closing tap reported nothing.
        assertEquals(new ArrayList<String>(), events);

        touch(list, MotionEvent.ACTION_DOWN, 200, y);
        touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        // Child 1 of the row is the menu, and its child 0 is the Delete item, reported as position
        // 1, index 0.
        assertEquals("[menu 1 0]", events.toString());
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void alertDialogHandsOnTheRemarkTypedAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder remark = new StringBuilder();
        // This AlertDialog is the app's own class in this package, built through builder() and
        // chained setters.
        AlertDialog alert = new AlertDialog(activity).builder().setTitle("Remark");
        // Adds an input field to the dialog and returns it.
        final EditText input = alert.setEditer();
        alert.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remark.append(input.getText());
            }
        }).setNegativeButton("Cancel", null).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_line).getVisibility());
        // With no message set, the message view is hidden while the divider line shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.txt_msg).getVisibility());

        input.setText("late train");
        // The positive button runs the listener with the typed text, then closes the dialog.
        dialog.findViewById(R.id.btn_pos).performClick();
        assertEquals("late train", remark.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dateDialogWritesThePickedTimeAndFitsTheDayToTheMonth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView target = new TextView(activity);
        activity.setContentView(target);
        Calendar initial = Calendar.getInstance();
        // Calendar months are zero-based, so JANUARY is 0; this starts the dialog at 2024-01-31
        // 10:05.
        initial.set(2024, Calendar.JANUARY, 31, 10, 5);
        new DateFullDialogView(activity, target, "full", "ymdhm", initial, Color.BLACK).show(target);
        // The dialog shows as a popup window, and its content holds the wheels and the title.
        View content = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        TextView title = (TextView) content.findViewById(R.id.data_title);
        assertEquals("2024-01-31 10:05", title.getText().toString());

        // February 2024 has 29 days: the 31st becomes the 29th.
        ((WheelView) content.findViewById(R.id.month)).setCurrentItem(1);
        ((WheelView) content.findViewById(R.id.hour)).setCurrentItem(23);
        // Month item 1 is February and hour item 23 is 23:00, while the minutes keep 05.
        assertEquals("2024-02-29 23:05", title.getText().toString());
        ((WheelView) content.findViewById(R.id.year)).setCurrentItem(11);
        // Year item 11 shows 2025, whose February has 28 days, so the 29th drops to the 28th.
        assertEquals("2025-02-28 23:05", title.getText().toString());
        content.findViewById(R.id.btn_sure).performClick();
        // The sure button writes the title's text into the target view.
        assertEquals("2025-02-28 23:05", target.getText().toString());
    }
}
