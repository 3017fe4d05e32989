package com.pelrotia.vantop.ui.vacations;

import static org.junit.Assert.fail;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

/**
 * The leave screens as a user meets them: the home screen after a login, a menu item of a tab,
 * the screen pushed on top, its texts and list rows.
 */
public class LeaveScreens {
    public final AppSetup setup;
    public HomeActivity home;

    public LeaveScreens() throws Exception {
        setup = new AppSetup();
    }

    /** Logs in and taps the menu item with this tag on the tab; returns the screen it opens. */
    public <T extends Fragment> T open(String user, String pass, int tab, String tag, Class<T> screen) throws Exception {
        home = setup.home(user, pass);
        home.getTabHost().setCurrentTab(tab);
        ShadowLooper.idleMainLooper();
        View item = home.getWindow().getDecorView().findViewWithTag(tag);
        waitFor(item::isShown);
        item.performClick();
        return next(screen);
    }

    /** Waits for the screen of this class on top of the others. */
    public <T extends Fragment> T next(Class<T> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(top()));
        return screen.cast(top());
    }

    public Fragment top() {
        Fragment top = home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return top == null || top.isRemoving() ? null : top;
    }

    /** Turns the main looper, with its clock, until the condition holds (background calls run meanwhile). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits for the list row that shows this text in the view with the id, and taps it. */
    public static void tapRow(ListView list, int id, String shown) throws InterruptedException {
        waitFor(() -> row(list, id, shown) >= 0);
        int position = row(list, id, shown);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The position of the list row showing this text in the view with the id, or -1. */
    public static int row(ListView list, int id, String shown) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View child = list.getAdapter().getView(i, null, list).findViewById(id);
            if (child != null && shown.equals(text(child))) {
                return i;
            }
        }
        return -1;
    }

    /** Sets the date of the open date picker and presses OK. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Turns the wheels of the open time picker and presses OK. */
    public static void pickTime(int hour, int minute) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.wheel_minute)).setCurrentItem(minute);
        picker.findViewById(R.id.wheel_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    public void stop() {
        setup.stop();
    }
}
