/*
 * Robolectric tests of the attendance screens on the third tab. They place the device at a
 * simulated GPS fix, punch in with a remark and a camera photo, and then read the records the
 * server stored. punchScreen() sets the location before logging in and waits until the punch page
 * shows a count and a resolved address. The other tests reach the records list and the day's map
 * sign-ins from there. The server's punch data is added to, cleared or read back directly, and
 * HomeScreens.hold pauses one server reply so that a stale page can be checked.
 */
package com.pelrotia.vantop.ui.attendances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.page;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.MapFragment;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.approvals.SignsDayFragment;
import com.pelrotia.vantop.ui.overtime.HomeScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hrserver.Data;

/**
 * Punching in on the "my" tab's attendance screen: the device's location against the company's
 * fences, a remark and a photo, then the records; the day's map sign-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class AttendancesTest {
    private final AppSetup setup;
    // Set by open() and used afterwards to reach fragments, started activities and results.
    private HomeActivity home;

    /**
     * The device's media scanner, which an app of target SDK 19 asks (through Intent) about the
     * camera's output file (arg): the file stays a file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public AttendancesTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** Puts the device at the point, logs li in and opens the punch screen once it knows the place. */
    private View punchScreen(double latitude, double longitude) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and the fix is simulated before the screen opens, so the screen's
        // location lookup finds this point.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        View punch = page(open(), MyAttendanceFragment.class).getView();
        TextView count = (TextView) punch.findViewById(R.id.attend_num);
        // Waits until the punch count is filled and the address no longer shows the "locating"
        // text.
        AppSetup.waitFor(() -> count.length() > 0 && !((TextView) punch.findViewById(R.id.addressView)).getText().toString()
                .equals(home.getString(R.string.locationing)));
        return punch;
    }

    private AttendancesFragment open() throws Exception {
        home = setup.home("li", "li123");
        // Opens item "my_attendance" on the tab at index 2.
        return HomeScreens.open(home, 2, "my_attendance");
    }

    @Test
    public void aPunchInsideTheFenceCarriesTheRemarkAndPhoto() throws Exception {
        // Registers MediaScanner under MediaStore.AUTHORITY before the camera flow runs, so that
        // call reaches it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // A point inside the punch fence. The server later records it as "31.230000,121.480000",
        // both values with six decimals.
        View punch = punchScreen(31.23, 121.48);
        assertEquals("0", ((TextView) punch.findViewById(R.id.attend_num)).getText().toString());
        TextView date = (TextView) punch.findViewById(R.id.dateView);
        // Runs tasks posted up to 100 ms ahead on the main looper, so the date view gets filled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppSetup.waitFor(() -> date.length() > 0);
        assertTrue(date.getText().toString().startsWith(LocalDate.now().toString()));

        GridView photos = (GridView) punch.findViewById(R.id.noScrollgridview);
        // Item 0 of the photo grid starts the camera intent checked below.
        photos.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 8×8 JPEG to the EXTRA_OUTPUT path, so a real file exists before the result
        // arrives.
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // Delivers RESULT_OK to the home activity. The grid then grows from one item to two: the
        // photo plus the original item.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppSetup.waitFor(() -> photos.getAdapter().getCount() == 2);

        ((TextView) punch.findViewById(R.id.edt_sendmessage)).setText("Site visit");
        punch.findViewById(R.id.card_txt).performClick();
        AppSetup.waitFor(() -> "1".equals(((TextView) punch.findViewById(R.id.attend_num)).getText().toString()));
        assertEquals("Punched", ShadowToast.getTextOfLatestToast());
        // The newest punch is the last one in the server's list.
        Data.Punch saved = setup.server.data.punches.get(setup.server.data.punches.size() - 1);
        assertEquals("Site visit", saved.remark);
        assertEquals("31.230000,121.480000", saved.address);
        assertEquals(1, saved.pics.size());
        // After the punch the grid is back to one item, so the attached photo has been cleared.
        assertEquals(1, photos.getAdapter().getCount());
        AttendancesFragment screen = HomeScreens.next(home, AttendancesFragment.class);
        AttendanceListFragment records = page(screen, AttendanceListFragment.class);
        AppSetup.waitFor(() -> !dates(records).isEmpty());
        ListView list = records.listView.getRefreshableView();
        // The first data row follows the list's header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(saved.date + "  " + saved.time, ((TextView) row.findViewById(R.id.attendance_time)).getText().toString());
        assertEquals("Site visit", ((TextView) row.findViewById(R.id.attendance_text)).getText().toString());
    }

    @Test
    public void outsideTheFenceNoPunchIsSent() throws Exception {
        // A point outside the fence. The punch must be refused locally, and the server's punch
        // count stays unchanged.
        View punch = punchScreen(31.0, 121.0);
        int before = setup.server.data.punches.size();
        punch.findViewById(R.id.card_txt).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You are outside the punch area", ShadowToast.getTextOfLatestToast());
        assertEquals(before, setup.server.data.punches.size());
    }

    @Test
    public void aMapSignInListsUnderTodayAndALongPressDeletesIt() throws Exception {
        View punch = punchScreen(31.23, 121.48);
        punch.findViewById(R.id.addressView).performClick();
        View day = HomeScreens.next(home, SignsDayFragment.class).getView();
        ListView signs = (ListView) day.findViewById(R.id.listView);
        // Opens the map from the day's sign-in list. Its right button is clicked only after it
        // becomes enabled.
        day.findViewById(R.id.actionbar_right).performClick();
        View map = HomeScreens.next(home, MapFragment.class).getView();
        AppSetup.waitFor(() -> map.findViewById(R.id.actionbar_right).isEnabled());
        map.findViewById(R.id.actionbar_right).performClick();
        // The sign-in counts only when the list has one row and the day screen is on top again.
        AppSetup.waitFor(() -> signs.getCount() == 1 && HomeScreens.controller(home).fragment() instanceof SignsDayFragment);
        Data.Punch sign = setup.server.data.punches.get(setup.server.data.punches.size() - 1);
        assertEquals(Arrays.asList("MAP", LocalDate.now().toString(), "121.48", "31.23"), Arrays.asList(sign.termNo, sign.date, sign.longitude, sign.latitude));
        View row = signs.getAdapter().getView(0, null, signs);
        assertEquals("31.230000,121.480000", ((TextView) row.findViewById(R.id.locTextView)).getText().toString());
        // The row shows the time to the minute, e.g. "08:55:00" shows as "08:55".
        assertEquals(sign.time.substring(0, 5), ((TextView) row.findViewById(R.id.timeTextView)).getText().toString());

        // The long-click listener is called directly. The dialog's positive button then deletes
        // the sign-in on the server.
        signs.getOnItemLongClickListener().onItemLongClick(signs, row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSetup.waitFor(() -> signs.getCount() == 0);
        assertFalse(setup.server.data.punches.contains(sign));
    }

    // Adds a record for E1003 at 08:55:00 on the given day, straight into the server's data.
    private void punch(LocalDate date) {
        Data.Punch p = new Data.Punch();
        p.staffNo = "E1003";
        p.date = date.toString();
        p.time = "08:55:00";
        setup.server.data.punches.add(p);
    }

    /** The dates of the rows shown. */
    private static List<String> dates(AttendanceListFragment records) {
        ListView list = records.listView.getRefreshableView();
        List<String> dates = new ArrayList<>();
        // Skips header and footer views. Each item in between is a Map whose "date" entry is read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            dates.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("date"));
        }
        return dates;
    }

    private static void pickDate(View row, LocalDate date) {
        row.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // The picker's months are zero-based, so getMonthValue() - 1; e.g. March (3) becomes 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theRecordsPageByTenAndShowTodayOrARange() throws Exception {
        // Clears E1003's punches, then adds 12 consecutive days starting 20 days ago, plus today:
        // 13 records in all.
        setup.server.data.punches.removeIf(p -> "E1003".equals(p.staffNo));
        LocalDate first = LocalDate.now().minusDays(20);
        for (int i = 0; i < 12; i++) {
            punch(first.plusDays(i));
        }
        punch(LocalDate.now());
        AttendancesFragment screen = open();
        home.getSupportFragmentManager().beginTransaction().detach(screen).attach(screen).commit();
        home.getSupportFragmentManager().executePendingTransactions(); // its view built again
        // The view is rebuilt before this check, and it must still have exactly two pages.
        assertEquals(2, ((ViewPager) screen.getView().findViewById(R.id.my_type_pager)).getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) screen.getView().findViewById(R.id.my_type_title);
        AttendanceListFragment records = page(screen, AttendanceListFragment.class);
        tabs.getChildAt(1).performClick();
        // Tab 1 shows the records. The first page holds 10 rows, newest (today) first.
        AppSetup.waitFor(() -> dates(records).size() == 10);
        assertEquals(LocalDate.now().toString(), dates(records).get(0));
        assertEquals(PullToRefreshBase.Mode.BOTH, records.listView.getMode());
        records.onPullUpToRefresh(records.listView);
        // Pulling up loads the remaining 3 rows, making 13, and the mode drops to PULL_FROM_START.
        AppSetup.waitFor(() -> dates(records).size() == 13);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, records.listView.getMode());

        tabs.getChildAt(0).performClick();
        // Tapping the count on the punch page narrows the records to today only.
        page(screen, MyAttendanceFragment.class).getView().findViewById(R.id.attend_num).performClick();
        AppSetup.waitFor(() -> dates(records).equals(Arrays.asList(LocalDate.now().toString())));

        screen.getView().findViewById(R.id.advancedlayout).performClick();
        pickDate(screen.getView().findViewById(R.id.start_time_ll), first.plusDays(2));
        pickDate(screen.getView().findViewById(R.id.end_time_ll), first.plusDays(3));
        screen.getView().findViewById(R.id.confirm_button).performClick();
        // The range covers two days, listed newest first.
        List<String> range = Arrays.asList(first.plusDays(3).toString(), first.plusDays(2).toString());
        AppSetup.waitFor(() -> dates(records).equals(range));

        // Pulling down returns to the paged list, which shows the first 10 rows again.
        records.onPullDownToRefresh(records.listView);
        AppSetup.waitFor(() -> dates(records).size() == 10);
        // Holds the next-page reply, so the range query below is issued while that page is still
        // loading.
        CountDownLatch nextPage = HomeScreens.hold(setup.server, "attendanceList");
        records.onPullUpToRefresh(records.listView);
        AppSetup.waitFor(() -> nextPage.getCount() == 1);
        screen.getView().findViewById(R.id.confirm_button).performClick(); // the range again, while the next page loads
        AppSetup.waitFor(() -> dates(records).equals(range));
        // Releasing the held page after the range has loaded. The rows must stay the range, so the
        // late page is not appended.
        nextPage.countDown();
        AppSetup.settle();
        assertEquals(range, dates(records));
    }
}
