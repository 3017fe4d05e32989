/*
 * Builds two list adapters over a plain Robolectric activity and checks the cells they produce.
 * The grouped adapter's count is expected to follow its data lists. The task adapter's row view is
 * built from a map that holds date and time keys.
 */
package com.pelrotia.vantop.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelrotia.vantop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void groupedCellsOfAnEmptyListAreNone() {
        // The overrides report one row of three sections, yet the expected count is 0, because
        // both lists passed in are empty.
        GroupListViewAdapter<String, String> cells = new GroupListViewAdapter<String, String>(new ArrayList<String>(), new ArrayList<String>(), activity) {
            public int numberOfRowsInSection() { return 1; }
            public int numberOfSectionsInRow(int rowIndex) { return 3; }
            public void setContentView(View contentView, int pos) { }
            public View getListItemView() { return null; }
        };
        assertEquals(0, cells.getCount());
    }

    /** A row as a server may send it; the HR server stand-in always sends a remark. */
    @Test
    public void aTaskWithoutRemarkShowsItsDate() {
        TaskAdapter tasks = new TaskAdapter(activity, null, "TaskListFragment");
        Map<String, String> row = new HashMap<>();
        row.put("date", "2026-06-05");
        row.put("time", "10:00");
        // The row is added straight to the public dataSource list, and it has no remark key.
        tasks.dataSource.add(row);
        View view = tasks.getView(0, null, null);
        // With no remark, the applicant line joins date and time with a single space, and the
        // reason line is left empty.
        assertEquals("2026-06-05 10:00", ((TextView) view.findViewById(R.id.applicant_data_txt)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.reason_txt)).getText().toString());
    }
}
