/*
 * Robolectric tests that drive the share circle inside HomeActivity through its real views, while
 * an in-process HR server holds the posts that the tests read and change through
 * setup.server.data. Each test gets its own AppSetup from the constructor, logs in through
 * share(), which opens the circle and waits for its first rows, and ends with setup.stop() in
 * tearDown. Rows are read by asking the adapter for a fresh view, and top() idles the main looper
 * before looking up the fragment in android.R.id.content, so pending fragment transactions have
 * committed. open, row and more are public static so other test classes can reuse them.
 */
package com.pelrotia.vantop.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pelrotia.vantop.ui.overtime.HomeScreens;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The share circle from the "my" tab, against the HR server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ShareTest {
    // JUnit 4 creates a new instance for each test method, so each test starts with its own server
    // and its own seeded data.
    private final AppSetup setup;
    // Set by share(), which a test calls again to switch users; top() and the string lookups use
    // whichever login came last.
    private HomeActivity home;

    public ShareTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Without the idle, a fragment transaction just posted by a click would not have run yet, and
    // the previous screen would be returned.
    private Fragment top() {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Logs in and opens the share circle from the "my" tab. */
    private ShareFragment share(String user, String pass) throws Exception {
        home = setup.home(user, pass);
        return open(home);
    }

    /** Opens the share circle from the "my" tab. */
    public static ShareFragment open(HomeActivity home) throws Exception {
        // Tab 2 is the "my" tab; the circle entry is the view tagged "share" inside R.id.vt_new,
        // and each idle lets the tab switch and then the fragment transaction run.
        home.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vt_new).findViewWithTag("share").performClick();
        ShadowLooper.idleMainLooper();
        ShareFragment share = (ShareFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returns only once the first page has produced at least one row, so callers can read row
        // 0 straight away.
        AppSetup.waitFor(() -> share.adapter.getCount() > 0);
        return share;
    }

    // Topic ids in adapter order, top row first; the newest post is at index 0.
    private static List<String> ids(ShareFragment share) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < share.adapter.getCount(); i++) {
            ids.add(share.adapter.getItem(i).topicId);
        }
        return ids;
    }

    // Firing IME_ACTION_SEARCH on the box runs the same path as the keyboard's search key.
    private static void search(ShareFragment share, String keyword) {
        TextView box = (TextView) share.getView().findViewById(R.id.serch_context);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theCircleIsBrowsedPagedAndSearched() throws Exception {
        // With one post per page, the first load shows only S2 and a pull-up adds S1. The pull
        // mode then drops to PULL_FROM_START because no further page exists.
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
        // The pull-down reload shows S2 alone: the first one-post page of the whole circle, not
        // the "dinner" result.
        share.onPullDownToRefresh(share.listView);
        AppSetup.waitFor(() -> ids(share).equals(Arrays.asList("S2")));
        // The latch from HomeScreens.hold keeps the next page's shareListInfo answer back until
        // countDown is called, so a new search can start while that page is still loading.
        CountDownLatch nextPage = HomeScreens.hold(setup.server, "shareListInfo");
        share.onPullUpToRefresh(share.listView);
        AppSetup.waitFor(() -> nextPage.getCount() == 1);
        search(share, "no such words"); // while the next page loads
        AppSetup.waitFor(() -> share.adapter.getCount() == 0);
        // Once the held page is released, it must not be added to the empty result of the newer
        // search; the adapter stays at 0 and the no-data layout shows.
        nextPage.countDown();
        AppSetup.settle();
        assertEquals(0, share.adapter.getCount());
        assertEquals(View.VISIBLE, share.notDateRl.getVisibility());
    }

    // One event at (10, 10) with down time 0, recycled after dispatch, then an idle so the
    // handlers the view posted can run.
    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPostWithReceiversPlacePictureAndVoiceIsPublished() throws Exception {
        setup.server.data.pool("E1002").add("E1005");
        ShareFragment share = share("wang", "wang123");
        share.getView().findViewById(R.id.add).performClick();
        View form = top().getView();
        View send = form.findViewById(R.id.right_btn);
        // Validation runs in a fixed order: an empty text gives toast_content, then text without
        // receivers gives toast_send_receiver_announcement, and nothing is sent in either case.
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
        PickContacts.pick((ContactsFragment) top(), "Li Ming", "Zhao Lei", "Liu Yang");
        TextView count = (TextView) form.findViewById(R.id.tv_user_count);
        assertEquals("3" + home.getString(R.string.people), count.getText().toString());
        GridView receivers = (GridView) form.findViewById(R.id.user_gridview);
        // Grid position 1 holds Liu Yang even though he was picked third, so grid order is not
        // pick order. Removing him leaves Li Ming and Zhao Lei, which the server stores as E1003
        // and E1004.
        View liu = receivers.getAdapter().getView(1, null, receivers);
        assertEquals("Liu Yang", ((TextView) liu.findViewById(R.id.tv_name)).getText().toString());
        liu.findViewById(R.id.btn_delete_user).performClick();
        assertEquals("2" + home.getString(R.string.people), count.getText().toString());

        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last known location of 31.23, 121.48. The post later stores
        // it as "31.23,121.48": latitude first, joined by a comma without a space.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.48);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        form.findViewById(R.id.btn_location).performClick();
        // The started activity is only recorded, so the test builds LocationActivity from the
        // captured intent itself and hands its result back with receiveResult.
        Intent pickPlace = shadowOf(home).getNextStartedActivityForResult().intent;
        LocationActivity place = Robolectric.buildActivity(LocationActivity.class, pickPlace).setup().get();
        ShadowLooper.idleMainLooper();
        place.findViewById(R.id.now_address).performClick();
        shadowOf(home).receiveResult(pickPlace, Activity.RESULT_OK, shadowOf(place).getResultIntent());

        // Registers the Album provider under the "media" authority so the picture picker has
        // pictures to list.
        Robolectric.buildContentProvider(Album.class).create("media");
        GridView pictures = (GridView) form.findViewById(R.id.noScrollgridview);
        // Position 0 of the form's picture grid starts the picker for a result.
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
        Intent pickPictures = shadowOf(home).getNextStartedActivityForResult().intent;
        PicSelectActivity album = Robolectric.buildActivity(PicSelectActivity.class, pickPictures).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridview);
        // the Camera album, its first picture
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        album.findViewById(R.id.bt).performClick();
        // The result is sent with no data intent; the form still ends up with one picture, as
        // post.pics shows.
        shadowOf(home).receiveResult(pickPictures, Activity.RESULT_OK, null);
        // Waits for the send button to be enabled again before going on to the voice clip.
        AppSetup.waitFor(send::isEnabled);

        View talk = form.findViewById(R.id.recordButton);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Three seconds of looper time pass between down and up, which becomes the clip length "3"
        // stored in post.audios.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(talk, MotionEvent.ACTION_UP);
        ListView clips = (ListView) form.findViewById(R.id.listview);
        // The Recorder of the first clip row is taken from the tag of its delete button, which
        // gives the file path the upload reads.
        Recorder clip = (Recorder) clips.getAdapter().getView(0, null, clips).findViewById(R.id.btn_voice_delete).getTag();
        // what the microphone would have written
        FileOutputStream voice = new FileOutputStream(clip.getFilePathString());
        voice.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        voice.close();

        send.performClick();
        // Three rows means the two seeded posts plus the new one; top() == share shows that the
        // form has closed.
        AppSetup.waitFor(() -> top() == share && share.adapter.getCount() == 3);
        // The last post on the server is the one just sent, and it must also be the adapter's
        // first row.
        Data.Post post = setup.server.data.posts.get(setup.server.data.posts.size() - 1);
        assertEquals("Spring outing photos", post.content);
        assertEquals(Arrays.asList("E1003", "E1004"), post.receivers);
        assertEquals("31.23,121.48", post.latlng);
        assertEquals(1, post.pics.size());
        assertEquals("3", post.audios.get(0).secs);
        assertEquals(post.id, share.adapter.getItem(0).topicId);
    }

    // A null convertView builds a new row each time, so callers fetch the row again after every
    // change instead of keeping an older view.
    public static View row(ShareFragment share, int position) {
        return share.adapter.getView(position, null, share.listView.getRefreshableView());
    }

    /** Taps the row's more button and then the option given. */
    public static void more(View row, String option) {
        row.findViewById(R.id.more_button).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The option is found by its text among the dialog's items; a missing option gives index
        // -1.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(option));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The comments a row shows, as "name: text". */
    private static List<String> comments(View row) {
        ListView list = (ListView) row.findViewById(R.id.comment_list);
        List<String> comments = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View comment = list.getAdapter().getView(i, null, list);
            // No separator is added here, so the ": " in the expected strings comes from the texts
            // the row views show themselves.
            comments.add(text(comment, R.id.tv_name) + text(comment, R.id.tv_comment));
        }
        return comments;
    }

    /** Writes the text in the editor on top and sends it. */
    private void write(String text) {
        // The editor must already be the top fragment when this runs; top() idles first so the
        // screen opened by the last tap is found.
        View form = top().getView();
        ((TextView) form.findViewById(R.id.et_sendmessage)).setText(text);
        form.findViewById(R.id.right_btn).performClick();
    }

    private Data.Post post(String id) {
        // get() throws NoSuchElementException when no post has this id.
        return setup.server.data.posts.stream().filter(p -> p.id.equals(id)).findFirst().get();
    }

    @Test
    public void postsArePraisedCommentedAndAnswered() throws Exception {
        ShareFragment share = share("wang", "wang123");
        // Praise toggles: the first tap adds E1002 to S2's praisers, labels the button with a
        // count of 1 and shows the praiser's name in tv_goods; the second tap empties the list
        // again.
        row(share, 0).findViewById(R.id.btn_action_praise).performClick();
        AppSetup.waitFor(() -> share.adapter.getItem(0).ispraise);
        assertEquals(Arrays.asList("E1002"), post("S2").praisers);
        assertEquals(home.getString(R.string.list_item_praise) + " 1", text(row(share, 0), R.id.btn_action_praise));
        assertEquals("Wang Fang", text(row(share, 0), R.id.tv_goods));
        row(share, 0).findViewById(R.id.btn_action_praise).performClick();
        AppSetup.waitFor(() -> !share.adapter.getItem(0).ispraise);
        assertTrue(post("S2").praisers.isEmpty());

        row(share, 0).findViewById(R.id.btn_action_comment).performClick();
        write("May I borrow it?");
        AppSetup.waitFor(() -> top() == share && share.adapter.getItem(0).comments == 1);
        assertEquals(Arrays.asList("Wang Fang: May I borrow it?"), comments(row(share, 0)));

        // a tap on li's comment under S1 answers her
        ListView s1 = (ListView) row(share, 1).findViewById(R.id.comment_list);
        // Tapping an existing comment opens the editor as a reply. The new comment stores replyTo
        // E1003 and shows as "Wang Fang reply Li Ming: Thanks!".
        s1.getAdapter().getView(0, null, s1).performClick();
        write("Thanks!");
        AppSetup.waitFor(() -> top() == share && share.adapter.getItem(1).comments == 2);
        assertEquals("Wang Fang " + home.getString(R.string.list_item_reply) + " Li Ming: Thanks!", comments(row(share, 1)).get(1));
        assertEquals("E1003", post("S1").comments.get(1).replyTo);
    }

    @Test
    public void aPostIsForwarded() throws Exception {
        ShareFragment share = share("li", "li123");
        // Row 1 is S1 by Wang Fang, so the forward form names her. The new post keeps forwardOf
        // S1, goes only to E1004, and shows the original text after "@Wang Fang: ".
        row(share, 1).findViewById(R.id.btn_share_action).performClick();
        View form = top().getView();
        assertEquals("@Wang Fang", text(form, R.id.forward_name));
        form.findViewById(R.id.btn_select_user).performClick();
        PickContacts.pick((ContactsFragment) top(), "Zhao Lei");
        write("Look at this");
        AppSetup.waitFor(() -> top() == share && share.adapter.getCount() == 3);
        Data.Post forward = post(share.adapter.getItem(0).topicId);
        assertEquals("S1", forward.forwardOf);
        assertEquals(Arrays.asList("E1004"), forward.receivers);
        assertEquals("@Wang Fang: " + post("S1").content, text(row(share, 0), R.id.shared_content_text));

        // one sent within the same minute lists above it: newest first
        row(share, 1).findViewById(R.id.btn_share_action).performClick();
        top().getView().findViewById(R.id.btn_select_user).performClick();
        PickContacts.pick((ContactsFragment) top(), "Zhao Lei");
        write("And this");
        AppSetup.waitFor(() -> top() == share && share.adapter.getCount() == 4);
        assertEquals("And this", post(share.adapter.getItem(0).topicId).content);
    }

    @Test
    public void aRowListsAllItsCommentsAndPraises() throws Exception {
        ShareFragment share = share("li", "li123");
        // Tapping the row body opens a screen with a comment tab and a praise tab. Each title
        // shows its count, and each list shows the single seeded comment or praiser.
        row(share, 1).performClick();
        View lists = top().getView();
        ViewGroup titles = (ViewGroup) lists.findViewById(R.id.title_indicator);
        AppSetup.waitFor(() -> ((ListView) lists.findViewById(R.id.praise_list)).getCount() == 1
                && ((ListView) lists.findViewById(R.id.comment_list)).getCount() == 1);
        assertEquals(home.getString(R.string.comment) + " 1", text(titles.getChildAt(0), R.id.tab_title));
        assertEquals(home.getString(R.string.praise) + " 1", text(titles.getChildAt(1), R.id.tab_title));
        ListView comments = (ListView) lists.findViewById(R.id.comment_list);
        assertEquals("Great evening!", text(comments.getAdapter().getView(0, null, comments), R.id.tv_comment));
        ListView praises = (ListView) lists.findViewById(R.id.praise_list);
        assertEquals("Li Ming", text(praises.getAdapter().getView(0, null, praises), R.id.user_name));
    }

    @Test
    public void anOwnPostIsDeletedForItsReceiversToo() throws Exception {
        ShareFragment share = share("wang", "wang123");
        String delete = home.getString(R.string.shared_list_item_more_option_of_delete);
        // S2 is zhao's
        row(share, 0).findViewById(R.id.more_button).performClick();
        // The menu of a post written by someone else has no delete option.
        assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(delete));
        more(row(share, 1), delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.confirm_delete), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On the server the post is only marked with state "2", while the list drops it.
        AppSetup.waitFor(() -> share.adapter.getCount() == 1);
        assertEquals("2", post("S1").state);
        // Logging in as li, one of S1's receivers, shows that S1 is gone for her too.
        assertEquals(Arrays.asList("S2"), ids(share("li", "li123")));
    }

    @Test
    public void aPostDeletedMeanwhileIsNotCollected() throws Exception {
        ShareFragment share = share("li", "li123");
        // zhao deletes S2 while li reads it
        post("S2").state = "2";
        // The server answers the collect request with "No such post"; the row's iscollect flag
        // stays false and nothing is added to collectors.
        more(row(share, 0), home.getString(R.string.shared_list_item_more_option_of_collection));
        AppSetup.waitFor(() -> "No such post".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(share.adapter.getItem(0).getJson().optBoolean("iscollect"));
        assertTrue(post("S2").collectors.isEmpty());
    }

    @Test
    public void aPostIsSentToWeChatAndWeibo() throws Exception {
        ShareFragment share = share("li", "li123");
        // These request lists are static, so they are emptied before this test counts its own
        // requests.
        WXAPIFactory.sentRequests.clear();
        WeiboShareSDK.sentRequests.clear();
        more(row(share, 1), home.getString(R.string.shared_list_item_more_option_of_weixin));
        more(row(share, 1), home.getString(R.string.shared_list_item_more_option_of_weixin_session));
        more(row(share, 1), home.getString(R.string.shared_list_item_more_option_of_weibo));
        // The two WeChat options map in order to the timeline scene and the session scene, and the
        // session request carries S1's text.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sentRequests.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.sentRequests.get(1).scene);
        assertEquals(post("S1").content, WXAPIFactory.sentRequests.get(1).message.mediaObject.text);
        assertEquals(1, WeiboShareSDK.sentRequests.size());
    }
}
