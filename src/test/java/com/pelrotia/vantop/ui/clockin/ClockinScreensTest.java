/*
 * One Robolectric test puts a single 09:30 punch on the first Monday of the previous month, opens
 * the clock-in list on the third tab and picks that month. It then opens the day's detail, which
 * must report a late punch and no punch out, and offer the sign-card screen. position() maps a
 * date to its list position, skipping header and footer views.
 */
package com.pelrotia.vantop.ui.clockin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.overtime.HomeScreens;
import com.pelrotia.vantop.ui.signcard.SigncardCreateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

import hrserver.Data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A month's clock-in results and the detail of a day with a late punch and none out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ClockinScreensTest {
    private final AppSetup setup;

    public ClockinScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    @Test
    public void aDayWithAnExceptionOpensItsDetail() throws Exception {
        // The first Monday of the month before the current one. The only punch of that day is
        // added below.
        LocalDate day = LocalDate.now().minusMonths(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));
        Data.Punch punch = new Data.Punch();
        punch.staffNo = "E1003";
        punch.date = day.toString();
        // A single punch at 09:30 is what the detail reports as late with no punch out.
        punch.time = "09:30:00";
        setup.server.data.punches.add(punch);
        var home = setup.home("li", "li123");
        ClockinListFragment list = HomeScreens.open(home, 2, "clockin");
        ListView rows = list.listView.getRefreshableView();
        // Waits for the first load to bring at least one data row before the month is changed.
        AppSetup.waitFor(() -> rows.getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        list.getView().findViewById(R.id.timeYM_ll).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // Day 1 of the punch's month. The picker's months are zero-based, so getMonthValue() - 1
        // is used.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        list.getView().findViewById(R.id.confirm_button).performClick();

        AppSetup.waitFor(() -> position(rows, day.toString()) >= 0);
        int position = position(rows, day.toString());
        // The position includes header views, which is what performItemClick expects.
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));

        ClockinDetailFragment detail = HomeScreens.next(home, ClockinDetailFragment.class);
        AppSetup.waitFor(() -> detail.punchRecords.getChildCount() > 0);
        assertEquals("In: 09:30", detail.inTimeTxt.getText().toString());
        assertEquals("09:30:00", ((TextView) detail.punchRecords.getChildAt(0)).getText().toString());
        assertEquals("Late\nNo punch out", detail.exceptionTxt.getText().toString());
        // Tapping the sign-card row must start SigncardCreateActivity from the home activity.
        detail.signcardApplyRl.performClick();
        assertEquals(SigncardCreateActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The row of that date, or -1. */
    private static int position(ListView rows, String date) {
        // Scans only between header and footer views, comparing each item Map's "date" with the
        // date asked for.
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            if (date.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("date"))) {
                return i;
            }
        }
        return -1;
    }
}
