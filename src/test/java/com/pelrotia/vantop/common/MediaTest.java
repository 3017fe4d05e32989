/*
 * Tests the picture picker, the picture preview, the hold-to-talk recorder and clip playback. The
 * picker, the preview and the post grid share the static lists and counter in Bimp, and playback
 * goes through MediaManager, so tearDown resets both after every test. Each helper that clicks,
 * taps a grid item or sends a touch then idles the main looper, so handlers posted by the code run
 * before the next check.
 */
package com.pelrotia.vantop.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.internal.Recorder;
import com.pelrotia.vantop.common.pictpicker.ImgGridAdapter;
import com.pelrotia.vantop.common.pictpicker.PhotoActivity;
import com.pelrotia.vantop.common.pictpicker.PicSelectActivity;
import com.pelrotia.vantop.common.record.RecordFinishListener;
import com.pelrotia.vantop.common.record.RecordTouchListener;
import com.pelrotia.vantop.common.record.RecorderAdapter;
import com.pelrotia.vantop.common.record.RecorderItemListener;
import com.pelrotia.vantop.controllers.Bimp;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media of posts and punches: pictures, voice clips.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @After
    public void tearDown() {
        // Bimp's lists and max are static, so without this reset one test's pictures would carry
        // into the next.
        Bimp.drr.clear();
        Bimp.bmp.clear();
        Bimp.max = 0;
        MediaManager.stop();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickItem(GridView grid, int position) {
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for at most 500 rounds of 10 ms, about five seconds, until the adapter reports
     * isCanDelete. It idles the looper each round so that posted work can run, and fails if the
     * flag never turns true.
     */
    private static void waitFor(ImgGridAdapter adapter) throws InterruptedException {
        for (int i = 0; i < 500 && !adapter.isCanDelete(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(adapter.isCanDelete());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds one pointer at x 10 and the given y, with the same down and event times.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void picturesPickedFromAnAlbumJoinThePostUpToTheLimit() throws Exception {
        // The provider is registered under the media authority, so the picker's album query lands
        // on Album.
        Album album = Robolectric.buildContentProvider(Album.class).create("media").get();
        // Seven pictures are already in the post, which leaves room for two more.
        Bimp.drr.addAll(Arrays.asList("/p1.jpg", "/p2.jpg", "/p3.jpg", "/p4.jpg", "/p5.jpg", "/p6.jpg", "/p7.jpg"));
        PicSelectActivity picker = Robolectric.buildActivity(PicSelectActivity.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // There is one cell for each album: Camera and Screenshots.
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping the first album opens it and titles the bar Camera; the three taps that follow
        // pick a, c and then d.
        clickItem(grid, 0);
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.actionbar_title)).getText().toString());
        clickItem(grid, 0);
        clickItem(grid, 1);
        clickItem(grid, 2);
        // Picking d would make ten, since 7 plus 2 is already 9, so the tap only shows the tip.
        assertEquals(picker.getString(R.string.tip_more_nine), ShadowToast.getTextOfLatestToast());
        click(picker, R.id.bt);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The two picks are appended after the seven existing paths, at indexes 7 and 8.
        assertEquals(Arrays.asList(album.path("a.jpg"), album.path("c.jpg")), Bimp.drr.subList(7, 9));
        // what the post screen does with the result: its grid now ends with a hidden add cell
        Button send = new Button(picker);
        ImgGridAdapter adapter = new ImgGridAdapter(picker, send);
        // The send button stays disabled until waitFor sees isCanDelete turn true.
        adapter.update();
        assertFalse(send.isEnabled());
        waitFor(adapter);
        assertTrue(send.isEnabled());
        // Nine pictures plus one add cell make ten cells, and with nine pictures the add cell at
        // index 9 is hidden.
        assertEquals(10, adapter.getCount());
        View addCell = adapter.getView(9, null, grid).findViewById(R.id.item_grida_image);
        assertEquals(View.INVISIBLE, addCell.getVisibility());
    }

    @Test
    public void aPictureDeletedInThePreviewLeavesThePost() throws Exception {
        Bimp.drr.addAll(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImgGridAdapter adapter = new ImgGridAdapter(host, new Button(host));
        adapter.update();
        waitFor(adapter);
        PhotoActivity preview = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(host, PhotoActivity.class).putExtra("ID", 1)).setup().get();
        // The preview opened at index 1, which is /b.jpg; deleting it and confirming returns that
        // index in the remove list.
        click(preview, R.id.photo_bt_del);
        click(preview, R.id.photo_bt_enter);

        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        ArrayList<Integer> removed = shadowOf(preview).getResultIntent().getIntegerArrayListExtra("remove");
        assertEquals(Arrays.asList(1), removed);
        // the post screen's handling of the result
        adapter.getImage().remove(adapter.getImage().get(removed.get(0)));
        adapter.update();
        waitFor(adapter);
        assertEquals(Arrays.asList("/a.jpg", "/c.jpg"), Bimp.drr);
        assertEquals(2, Bimp.bmp.size());
        assertEquals(2, Bimp.max);
    }

    @Test
    public void holdingTheButtonRecordsAClipUnlessTooShortOrSlidOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        activity.setContentView(button);
        final List<Recorder> clips = new ArrayList<Recorder>();
        button.setOnTouchListener(new RecordTouchListener(activity, button, new RecordFinishListener() {
            @Override
            public void recorderFinished(Recorder recorder) {
                clips.add(recorder);
            }
        }));

        // Pressing starts a recording: the button shows the release prompt and the recording
        // dialog appears.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertEquals(activity.getString(R.string.loosen_end), button.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Advancing the clock by 2.5 s gives the clip a recorded time of about 2.5 s, within 0.1.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        touch(button, MotionEvent.ACTION_UP, 10);
        assertEquals(1, clips.size());
        assertEquals(2.5f, clips.get(0).getTime(), 0.1f);
        assertTrue(clips.get(0).isLocal());
        assertEquals(activity.getString(R.string.hold_down_talk), button.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        touch(button, MotionEvent.ACTION_DOWN, 10);
        // A 300 ms press is too short, so no clip is added and the dialog shows the too-short
        // message instead.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(button, MotionEvent.ACTION_UP, 10);
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recorder_dialogtext);
        assertEquals(activity.getString(R.string.tooshort), text.getText().toString());

        touch(button, MotionEvent.ACTION_DOWN, 10);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Sliding to y -200, above the button, before releasing drops the 2 s recording, so the
        // list still holds only one clip.
        touch(button, MotionEvent.ACTION_MOVE, -200);
        touch(button, MotionEvent.ACTION_UP, -200);
        assertEquals(1, clips.size());
    }

    @Test
    public void aTappedClipPlaysUntilItsEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = activity.getCacheDir() + "/voice.amr";
        // Robolectric's media player needs info registered for the path; here that is a 2000 ms
        // clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Recorder clip = new Recorder(2, path);
        ListView list = new ListView(activity);
        list.setAdapter(new RecorderAdapter(activity, new ArrayList<Recorder>(Arrays.asList(clip)), null));
        list.setOnItemClickListener(new RecorderItemListener(activity));
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();

        View row = list.getChildAt(0);
        // Each row's delete button is tagged with its clip.
        assertEquals(clip, row.findViewById(R.id.btn_voice_delete).getTag());
        list.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        View anim = row.findViewById(R.id.id_recorder_anim);
        assertTrue(((AnimationDrawable) anim.getBackground()).isRunning());
        // After 2100 ms, which is past the 2000 ms clip, playback has ended and the row's
        // background is no longer an animation.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertFalse(anim.getBackground() instanceof AnimationDrawable);
    }
}
