/*
 * Covers the profile screens: one's own profile from the settings header, editing and validating
 * it, replacing the avatar through the album and crop intents, and a colleague's profile reached
 * through organisation search. Each test logs in as E1002, whose Data.Staff object is read from
 * the server in the constructor. Assertions then read that object's fields directly to see what
 * the server saved. Navigation goes through the Ui helpers, and system hand-offs such as calls,
 * mail, album, crop and contacts are checked as started intents or content-resolver inserts
 * recorded by Robolectric.
 */
package com.pelrotia.vantop.ui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.PickerItemNameFragment;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;
import com.pelrotia.vantop.ui.messages.UsersMessagesFragment;
import com.pelrotia.vantop.ui.organizations.Ui;

import hrserver.Data;
import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

/**
 * My profile from the settings header: view it, edit it, change the avatar, see the photo full screen;
 * a colleague's profile from the organisation, and reaching them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ProfileTest {
    // The server-side staff record of E1002. Tests change it before login and read it back after
    // saves.
    private final AppSetup setup;
    private final Data.Staff wang;

    public ProfileTest() throws Exception {
        setup = new AppSetup();
        wang = setup.server.data.staff("E1002");
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Reads the text of a TextView by id under the given root.
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs wang in and taps the settings tab's header. */
    private ProfileFragment myProfile(HomeActivity home) throws InterruptedException {
        // Position 0 of the settings tab's group list is the header row that opens the profile.
        Ui.tapPosition((ListView) Ui.tab(home, 4).findViewById(R.id.group_list), 0);
        ProfileFragment profile = Ui.top(home, ProfileFragment.class);
        Ui.find(profile.getView(), "Name: Wang Fang");
        return profile;
    }

    // Opens the edit form from the profile's action bar. The stored mobile number showing in its
    // field marks the form as filled.
    private static ProfileEditFragment edit(HomeActivity home, ProfileFragment profile) throws InterruptedException {
        Ui.tap(profile.getView().findViewById(R.id.actionbar_right));
        ProfileEditFragment edit = Ui.top(home, ProfileEditFragment.class);
        AppSetup.waitFor(() -> "13800001002".equals(text(edit.getView(), R.id.profileEdit_mobileEditText)));
        return edit;
    }

    @Test
    public void myProfileAndItsPhotoFullScreen() throws Exception {
        // Builds a small 8 by 8 PNG and stores it both as the Base64 avatar and as a served file,
        // so the profile and the full-screen photo have real image data.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        wang.avatar = Base64.getEncoder().encodeToString(png.toByteArray());
        wang.avatarFile = "wang.png";
        setup.server.data.files.put("wang.png", png.toByteArray());
        HomeActivity home = setup.home("wang", "wang123");
        View view = myProfile(home).getView();
        assertEquals("Position: Engineering Manager", text(view, R.id.profile_posLabel));
        assertEquals("Date of birth: 1980-07-02", text(view, R.id.profile_birthLabel));
        assertEquals("Mobile: 13800001002", text(view, R.id.profile_mobileLabel));
        assertEquals("Extension: |8002|Shirt size: |Small|Joined: |2015-06-15", Ui.texts(view.findViewById(R.id.profile_dynamic)));
        // After login, the locally stored account carries the same avatar string as the server
        // record.
        assertEquals(wang.avatar, AppSetup.pref().getAccount().avatar);

        Ui.tap(view.findViewById(R.id.profile_avatar));
        PhotoShowFragment photo = Ui.top(home, PhotoShowFragment.class);
        ImageView image = (ImageView) photo.getView().findViewById(R.id.imageView);
        // The full-screen image loads asynchronously. A tap on its root view then returns to the
        // profile.
        AppSetup.waitFor(() -> image.getDrawable() != null);
        Ui.tap(photo.getView().findViewById(R.id.rootView));
        Ui.top(home, ProfileFragment.class);
    }

    @Test
    public void editMyProfile() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        ProfileFragment profile = myProfile(home);
        ProfileEditFragment edit = edit(home, profile);
        View form = edit.getView();
        ((EditText) form.findViewById(R.id.profileEdit_mobileEditText)).setText("13900001002");
        ((EditText) form.findViewWithTag("ext")).setText("8102");
        Ui.tap(form.findViewById(R.id.profileEdit_genderEditText));
        PickerItemNameFragment<?> picker = Ui.top(home, PickerItemNameFragment.class);
        Ui.tapRow((ListView) picker.getView().findViewById(R.id.pickeritem_group_list), "Male");
        Ui.tap(picker.getView().findViewById(R.id.actionbar_right));
        assertEquals("Male", text(form, R.id.profileEdit_genderEditText));
        Ui.tap(form.findViewById(R.id.profileEdit_birthEditText));
        // The year wheel index 100 - (currentYear - 1981) lands on 1981 when index 0 is
        // currentYear - 100; for example, 2026 gives index 55. Day index 0 picks the 1st. The
        // month is left as stored (07), giving 1981-07-01.
        PopupWindow dates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) dates.getContentView().findViewById(R.id.year)).setCurrentItem(100 - (Calendar.getInstance().get(Calendar.YEAR) - 1981));
        ((WheelView) dates.getContentView().findViewById(R.id.day)).setCurrentItem(0);
        Ui.tap(dates.getContentView().findViewById(R.id.wheel_ok));
        assertEquals("1981-07-01", text(form, R.id.profileEdit_birthEditText));

        Ui.tap(form.findViewById(R.id.actionbar_right));
        AppSetup.waitFor(() -> "Changed".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the picked gender "Male" as M and the extension in the staff record's
        // extra map under "ext".
        assertEquals("13900001002|M|1981-07-01|8102", wang.mobile + "|" + wang.sex + "|" + wang.birth + "|" + wang.extra.get("ext"));
        assertEquals("Mobile: 13900001002", text(profile.getView(), R.id.profile_mobileLabel));
    }

    @Test
    public void onlyEditableFieldsAndValidValuesAreSaved() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        View form = edit(home, myProfile(home)).getView();
        // Name, position and the "joined" field are read-only on the form; e-mail can be edited.
        assertFalse(form.findViewById(R.id.profileEdit_nameEditText).isEnabled());
        assertFalse(form.findViewById(R.id.profileEdit_posEditText).isEnabled());
        assertFalse(form.findViewWithTag("joined").isEnabled());
        assertTrue(form.findViewById(R.id.profileEdit_emailEditText).isEnabled());
        ((EditText) form.findViewById(R.id.profileEdit_emailEditText)).setText("wang at demo");
        ((EditText) form.findViewById(R.id.profileEdit_mobileEditText)).setText("13900001002");
        Ui.tap(form.findViewById(R.id.actionbar_right));
        AppSetup.waitFor(() -> "E-mail: invalid value".equals(ShadowToast.getTextOfLatestToast()));
        // The invalid e-mail blocks the whole save, so the valid new mobile number is not stored
        // either.
        assertEquals("wang@demo.example 13800001002", wang.email + " " + wang.mobile);
    }

    @Test
    public void changeMyAvatarFromTheAlbum() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        ProfileFragment profile = myProfile(home);
        View avatarRow = (View) edit(home, profile).getView().findViewById(R.id.profile_edit_avatar).getParent();
        // A press and release at the same point, 50 ms apart, are dispatched as touch events to
        // the avatar row.
        long t = SystemClock.uptimeMillis();
        avatarRow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        avatarRow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The first dialog item is expected to open the album, which the GET_CONTENT intent
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The album result is handed back by hand. The app must then start a crop of that same
        // content URI.
        shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content://media/external/images/media/7", crop.getDataString());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The crop result carries the bitmap under the "data" extra.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        // Done when the server's avatar is non-empty and equals the locally stored account's
        // avatar; the uploaded file must also be on the server.
        AppSetup.waitFor(() -> !wang.avatar.isEmpty() && wang.avatar.equals(AppSetup.pref().getAccount().avatar));
        assertTrue(setup.server.data.files.containsKey(wang.avatarFile));
    }

    @Test
    public void reachAColleagueFoundInTheOrganisation() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        Ui.menu(home, 3, "organization");
        AppSetup.waitFor(() -> ((ListView) home.findViewById(R.id.organ_list)).getCount() > 0);
        EditText search = (EditText) home.findViewById(R.id.org_search_editText);
        search.setText("Sun Hao");
        // Pressing Enter on the search field starts the search; the result list view appears only
        // afterwards.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppSetup.waitFor(() -> home.findViewById(R.id.org_search_list) != null);
        Ui.tapRow((ListView) home.findViewById(R.id.org_search_list), "Sun Hao");
        View view = Ui.top(home, ProfileFragment.class).getView();
        Ui.find(view, "Name: Sun Hao");

        Ui.tap(view.findViewById(R.id.profile_mobileButton));
        Intent call = shadowOf(home).getNextStartedActivity();
        // The mobile and e-mail buttons start a call intent and a mailto intent for the
        // colleague's stored number and address.
        assertEquals(Intent.ACTION_CALL + " tel:13800001006", call.getAction() + " " + call.getDataString());
        Ui.tap(view.findViewById(R.id.profile_emailButton));
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:sun@demo.example", mail.getAction() + " " + mail.getDataString());

        Ui.tap(view.findViewById(R.id.actionbar_right));
        Ui.tapText(view, "Save to contacts");
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(home.getContentResolver()).getInsertStatements();
        // Saving to contacts makes five inserts. Rows 1 to 3 hold the name (data2), the phone
        // (data1) and the e-mail (data1).
        assertEquals(5, rows.size());
        assertEquals("Sun Hao 13800001006 sun@demo.example", rows.get(1).getContentValues().get("data2") + " "
                + rows.get(2).getContentValues().get("data1") + " " + rows.get(3).getContentValues().get("data1"));
        // The action menu is hidden again once an item has been chosen.
        assertEquals(View.GONE, view.findViewById(R.id.profile_org_menu).getVisibility());

        Ui.tap(view.findViewById(R.id.actionbar_right));
        Ui.tapText(view, "Add to my work group");
        // Adding to the work group shows up on the server as E1006 in E1002's pool.
        AppSetup.waitFor(() -> setup.server.data.pool("E1002").contains("E1006"));

        Ui.tap(view.findViewById(R.id.actionbar_right));
        Ui.tapText(view, "Send message");
        UsersMessagesFragment chat = Ui.top(home, UsersMessagesFragment.class);
        assertEquals("Sun Hao", ((TextView) chat.getView().findViewById(R.id.actionbar_title)).getText().toString());
        // Sending a message opens the chat titled with the colleague's name and switches the home
        // screen to tab 1.
        assertEquals(1, home.getTabHost().getCurrentTab());
    }
}
