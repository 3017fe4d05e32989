package com.pelrotia.vantop.ui.overtime;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.HrSession;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import hrserver.Data;
import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applying for overtime from the list's add button, and changing an approved application from its
 * detail, against the HR server stand-in as li (E1003, whose manager is wang, E1002).
 */
@RunWith(RobolectricTestRunner.class)
public class OvertimeScreensTest {
    private HrSession session;

    @Before
    public void setUp() throws Exception {
        session = new HrSession("E1003");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void applyFromTheList() throws Exception {
        OvertimeListFragment list = session.push(new OvertimeListFragment());
        list.getView().findViewById(R.id.add).performClick();
        OvertimeCreateActivity create = start(OvertimeCreateActivity.class, session.activity);
        session.waitFor(() -> create.approvers.size() == 2);
        create.approverTxt.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, 0);
        assertEquals("Wang Fang", create.approverTxt.getText().toString());

        create.typeRl.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, keyIndex(session.server.data.company.overtimeTypes, "RD"));
        create.shiftRl.performClick();
        ShiftSelectActivity shifts = start(ShiftSelectActivity.class, create);
        int late = keyIndex(session.server.data.company.shifts, "LATE");
        shifts.listView.performItemClick(shifts.listView.getAdapter().getView(late, null, shifts.listView), late, late);
        shifts.rightBtn.performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), shadowOf(shifts).getResultCode(),
                shadowOf(shifts).getResultIntent());
        create.startTimeTxt.performClick();
        wheel(R.id.btn_sure, R.id.hour, 18, R.id.minute, 0);
        create.endTimeTxt.performClick();
        wheel(R.id.btn_sure, R.id.hour, 21, R.id.minute, 0);
        create.deductEdt.setText("0.5");
        assertEquals("2.5 h", create.overtimeNumTxt.getText().toString());
        create.reasonEdt.setText("Stock count");
        create.convertCodeTxt.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, 2);
        create.convertHoursEdt.setText("3");
        create.rightBtn.performClick();
        assertEquals(create.getString(R.string.convert_hours_error), ShadowToast.getTextOfLatestToast());

        create.convertHoursEdt.setText("2");
        create.rightBtn.performClick();
        session.waitFor(create::isFinishing);
        Data.Overtime sent = session.server.data.overtimes.get(session.server.data.overtimes.size() - 1);
        assertEquals("RD", sent.type);
        assertEquals("LATE", sent.shift);
        assertEquals(LocalDate.now() + " 18:00-21:00", sent.date + " " + sent.startTime + "-" + sent.endTime);
        assertEquals("2.5", sent.hours);
        assertEquals("PL 2", sent.convertLeaveCode + " " + sent.convertHours);
        assertEquals("Stock count", sent.remark);
        assertEquals("E1002", sent.steps.get(0).staffNo);
        assertEquals("0", sent.status);
    }

    @Test
    public void changeAnApprovedApplicationFromItsDetail() throws Exception {
        OvertimeListFragment list = session.push(new OvertimeListFragment());
        ListView rows = list.listView.getRefreshableView();
        session.waitFor(() -> row(rows, "602") >= 0);
        int position = row(rows, "602");
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        session.waitFor(() -> session.controller.fragment() instanceof OvertimeDetailFragment);
        OvertimeDetailFragment detail = (OvertimeDetailFragment) session.controller.fragment();
        session.waitFor(() -> detail.getString(R.string.change).equals(detail.rightBtn.getText().toString()));
        assertEquals("Approved", ((TextView) detail.getView().findViewById(R.id.state_explain_txt)).getText().toString());

        detail.rightBtn.performClick();
        OvertimeCreateActivity change = start(OvertimeCreateActivity.class, session.activity);
        session.waitFor(() -> "Rest day overtime".equals(change.typeTxt.getText().toString()));
        assertEquals("2026-05-16 09:00", change.startTimeTxt.getText().toString());
        assertEquals("4 h", change.overtimeNumTxt.getText().toString());
        assertEquals("Annual leave", change.convertCodeTxt.getText().toString());
        change.reasonEdt.setText("Server move, two racks");
        change.rightBtn.performClick();
        session.waitFor(change::isFinishing);

        Data.Overtime changed = session.server.data.overtimes.stream().filter(o -> o.id.equals("602")).findFirst().get();
        assertEquals("0", changed.status);
        assertEquals("Server move, two racks", changed.remark);
        assertEquals("AL 4", changed.convertLeaveCode + " " + changed.convertHours);
        assertEquals("E1002", changed.steps.get(0).staffNo);
    }

    /** The activity the given one started, created as the system would. */
    private static <T extends Activity> T start(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Turns wheels of the open popup (wheel id, index, ...) and presses its button. */
    private static void wheel(int buttonId, int... wheelsAndIndexes) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        View content = popup.getContentView();
        for (int i = 0; i < wheelsAndIndexes.length; i += 2) {
            ((WheelView) content.findViewById(wheelsAndIndexes[i])).setCurrentItem(wheelsAndIndexes[i + 1]);
        }
        content.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int keyIndex(Map<String, String> map, String key) {
        return new java.util.ArrayList<>(map.keySet()).indexOf(key);
    }

    private static int row(ListView rows, String taskId) {
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            if (taskId.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("taskId"))) {
                return i;
            }
        }
        return -1;
    }
}
