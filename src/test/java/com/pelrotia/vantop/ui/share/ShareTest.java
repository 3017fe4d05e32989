package com.pelrotia.vantop.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.Album;
import com.pelrotia.vantop.common.LocationActivity;
import com.pelrotia.vantop.common.pictpicker.PicSelectActivity;
import com.pelrotia.vantop.common.internal.Recorder;
import com.pelrotia.vantop.ui.messages.ContactsFragment;
import com.pelrotia.vantop.ui.messages.PickContacts;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The share circle from the "my" tab, against the HR server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ShareTest {
    private final AppSetup setup;
    private HomeActivity home;

    public ShareTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Logs in and opens the share circle from the "my" tab. */
    private ShareFragment share(String user, String pass) throws Exception {
        home = setup.home(user, pass);
        home.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vt_new).findViewWithTag("share").performClick();
        ShareFragment share = (ShareFragment) top();
        AppSetup.waitFor(() -> share.adapter.getCount() > 0);
        return share;
    }

    private static List<String> ids(ShareFragment share) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < share.adapter.getCount(); i++) {
            ids.add(share.adapter.getItem(i).topicId);
        }
        return ids;
    }

    private static void search(ShareFragment share, String keyword) {
        TextView box = (TextView) share.getView().findViewById(R.id.serch_context);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theCircleIsBrowsedPagedAndSearched() throws Exception {
        setup.server.data.pageSize = 1;
        ShareFragment share = share("wang", "wang123");
        assertEquals(Arrays.asList("S2"), ids(share));
        assertEquals(PullToRefreshBase.Mode.BOTH, share.listView.getMode());
        share.onPullUpToRefresh(share.listView);
        AppSetup.waitFor(() -> share.adapter.getCount() == 2);
        assertEquals(Arrays.asList("S2", "S1"), ids(share));
        // the last page
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, share.listView.getMode());

        share.getView().findViewById(R.id.search).performClick();
        search(share, "dinner");
        AppSetup.waitFor(() -> share.adapter.getCount() == 1);
        assertEquals(Arrays.asList("S1"), ids(share));
        search(share, "no such words");
        AppSetup.waitFor(() -> share.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, share.notDateRl.getVisibility());
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPostWithReceiversPlacePictureAndVoiceIsPublished() throws Exception {
        ShareFragment share = share("wang", "wang123");
        share.getView().findViewById(R.id.add).performClick();
        View form = top().getView();
        View send = form.findViewById(R.id.right_btn);
        send.performClick();
        assertEquals(home.getString(R.string.toast_content), ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_sendmessage)).setText("Spring outing photos");
        send.performClick();
        assertEquals(home.getString(R.string.toast_send_receiver_announcement), ShadowToast.getTextOfLatestToast());
        // leaving a draft asks first
        home.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        form.findViewById(R.id.btn_select_user).performClick();
        PickContacts.pick((ContactsFragment) top(), "Li Ming", "Zhao Lei");
        assertEquals("2" + home.getString(R.string.people), ((TextView) form.findViewById(R.id.tv_user_count)).getText().toString());

        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.48);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        form.findViewById(R.id.btn_location).performClick();
        Intent pickPlace = shadowOf(home).getNextStartedActivityForResult().intent;
        LocationActivity place = Robolectric.buildActivity(LocationActivity.class, pickPlace).setup().get();
        ShadowLooper.idleMainLooper();
        place.findViewById(R.id.now_address).performClick();
        shadowOf(home).receiveResult(pickPlace, Activity.RESULT_OK, shadowOf(place).getResultIntent());

        Robolectric.buildContentProvider(Album.class).create("media");
        GridView pictures = (GridView) form.findViewById(R.id.noScrollgridview);
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        Intent pickPictures = shadowOf(home).getNextStartedActivityForResult().intent;
        PicSelectActivity album = Robolectric.buildActivity(PicSelectActivity.class, pickPictures).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridview);
        // the Camera album, its first picture
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        album.findViewById(R.id.bt).performClick();
        shadowOf(home).receiveResult(pickPictures, Activity.RESULT_OK, null);
        AppSetup.waitFor(send::isEnabled);

        View talk = form.findViewById(R.id.recordButton);
        touch(talk, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(talk, MotionEvent.ACTION_UP);
        ListView clips = (ListView) form.findViewById(R.id.listview);
        Recorder clip = (Recorder) clips.getAdapter().getView(0, null, clips).findViewById(R.id.btn_voice_delete).getTag();
        // what the microphone would have written
        FileOutputStream voice = new FileOutputStream(clip.getFilePathString());
        voice.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        voice.close();

        send.performClick();
        AppSetup.waitFor(() -> top() == share && share.adapter.getCount() == 3);
        Data.Post post = setup.server.data.posts.get(setup.server.data.posts.size() - 1);
        assertEquals("Spring outing photos", post.content);
        assertEquals(Arrays.asList("E1003", "E1004"), post.receivers);
        assertEquals("31.23,121.48", post.latlng);
        assertEquals(1, post.pics.size());
        assertEquals("3", post.audios.get(0).secs);
        assertEquals(post.id, share.adapter.getItem(0).topicId);
    }
}
