/*
 * Turns one button's touch stream into a voice recording. ACTION_DOWN runs start(), which records
 * into a new AMR file in the cache dir and opens the dialog. A non-null mediaRecorder marks a
 * running recording, and MOVE, UP and CANCEL act only then. finish() stops and releases the
 * recorder, then either hands a Recorder to the listener or deletes the file, while the volume
 * runnable polls the recorder on the handler in between.
 */
package com.pelrotia.vantop.common.record;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.internal.Recorder;

import java.io.File;
import java.io.IOException;

/**
 * Hold to talk: pressing the button records from the microphone, releasing it hands the clip to
 * the listener. Sliding up past the button cancels; a clip under a second is dropped. A dialog
 * shows the volume while recording.
 */
public class RecordTouchListener implements View.OnTouchListener {
    private static final long MIN_MILLIS = 1000;
    private static final int[] LEVELS = {R.drawable.v1, R.drawable.v2, R.drawable.v3, R.drawable.v4,
            R.drawable.v5, R.drawable.v6, R.drawable.v7};

    private final Context context;
    private final Button recButton;
    private final RecordFinishListener listener;
    private final Handler handler = new Handler();
    private MediaRecorder mediaRecorder;
    private File file;
    private long startTime;
    /**
     * Set while the finger is above the button; at ACTION_UP it decides whether the clip is kept.
     */
    private boolean cancel;
    private Dialog dialog;
    private ImageView dialogIcon;
    private ImageView dialogVoice;
    private TextView dialogText;

    private final Runnable volume = new Runnable() {
        @Override
        public void run() {
            if (mediaRecorder != null) {
                // getMaxAmplitude gives the peak since the last call, below 32768, so this scales
                // it to 0..6: a peak of 16384 gives 7 * 16384 / 32768 = 3, the fourth image; the
                // min guards the top.
                int level = LEVELS.length * mediaRecorder.getMaxAmplitude() / 32768;
                dialogVoice.setImageResource(LEVELS[Math.min(level, LEVELS.length - 1)]);
                // Re-posts itself every 100 ms until finish() nulls the recorder and removes the
                // callback.
                handler.postDelayed(this, 100);
            }
        }
    };

    public RecordTouchListener(Context context, Button recButton, RecordFinishListener listener) {
        this.context = context;
        this.recButton = recButton;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mediaRecorder != null) {
                    // Y is relative to the button, so a negative value means the finger is above
                    // its top edge; sliding back down clears the cancel.
                    setCancel(event.getY() < 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mediaRecorder != null) {
                    finish(!cancel);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mediaRecorder != null) {
                    finish(false);
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    private void start() {
        file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // no microphone to be had
            mediaRecorder.release();
            // With the recorder null, the following MOVE and UP are ignored, as the dialog views
            // they would touch were never made.
            mediaRecorder = null;
            Toast.makeText(context, R.string.request_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        // Timed only once recording has begun, so setup time does not count toward the one-second
        // minimum.
        startTime = SystemClock.uptimeMillis();
        recButton.setText(R.string.loosen_end);
        recButton.setBackgroundResource(R.drawable.button_recording);
        dialog = new Dialog(context, R.style.Theme_audioDialog);
        dialog.setContentView(R.layout.dialog_manager);
        dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_icon);
        dialogVoice = (ImageView) dialog.findViewById(R.id.dialog_voice);
        dialogText = (TextView) dialog.findViewById(R.id.recorder_dialogtext);
        setCancel(false);
        dialog.show();
        handler.post(volume);
    }

    private void setCancel(boolean cancel) {
        this.cancel = cancel;
        dialogIcon.setImageResource(cancel ? R.drawable.cancel : R.drawable.recorder);
        dialogVoice.setVisibility(cancel ? View.GONE : View.VISIBLE);
        dialogText.setText(cancel ? R.string.loosen_cancel_send : R.string.slide_cancel_send);
    }

    private void finish(boolean keep) {
        long millis = SystemClock.uptimeMillis() - startTime;
        boolean recorded;
        try {
            mediaRecorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // stopped before any sound was taken
            recorded = false;
        }
        // Released in every case so the next ACTION_DOWN starts with a new recorder.
        mediaRecorder.release();
        mediaRecorder = null;
        handler.removeCallbacks(volume);
        recButton.setText(R.string.hold_down_talk);
        recButton.setBackgroundResource(R.drawable.button_recordnormal);
        // A kept clip needs a successful stop and at least MIN_MILLIS: 2350 ms passes as a 2.35 s
        // Recorder, while 800 ms, or a failed stop, falls through to the too-short notice.
        if (keep && recorded && millis >= MIN_MILLIS) {
            dialog.dismiss();
            listener.recorderFinished(new Recorder(millis / 1000f, file.getAbsolutePath()));
            return;
        }
        file.delete();
        // A cancel closes the dialog at once with no notice.
        if (!keep) {
            dialog.dismiss();
            return;
        }
        dialogIcon.setImageResource(R.drawable.voice_to_short);
        dialogVoice.setVisibility(View.GONE);
        dialogText.setText(R.string.tooshort);
        // Captured because a new press within the second replaces the dialog field; the delayed
        // dismiss still closes this one.
        final Dialog tooShort = dialog;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tooShort.dismiss();
            }
        }, 1000);
    }
}
