/*
 * Keeps one clip animating at a time: playingView holds the speaker view of the clip started last,
 * and each tap first resets it and stops MediaManager before deciding whether to start the tapped
 * clip.
 */
package com.pelrotia.vantop.common.record;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.MediaManager;
import com.pelrotia.vantop.common.internal.Recorder;

/**
 * A tap on a clip plays it through MediaManager with its speaker icon animated until it ends; a
 * tap on the clip playing stops it.
 */
public class RecorderItemListener implements AdapterView.OnItemClickListener {
    private View playingView;

    public RecorderItemListener(Context context) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View animView = view.findViewById(R.id.id_recorder_anim);
        // Read before stopAnimation clears playingView; a tap on the playing row only stops it.
        boolean wasPlaying = animView == playingView;
        stopAnimation();
        MediaManager.stop();
        if (wasPlaying) {
            return;
        }
        Recorder recorder = (Recorder) parent.getItemAtPosition(position);
        playingView = animView;
        // The background is set first so getBackground returns the animation to start.
        animView.setBackgroundResource(R.drawable.audio_play);
        ((AnimationDrawable) animView.getBackground()).start();
        MediaManager.playSound(recorder.getFilePathString(), new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The icon goes back to its still image when the clip ends by itself.
                stopAnimation();
            }
        });
    }

    private void stopAnimation() {
        if (playingView != null) {
            playingView.setBackgroundResource(R.drawable.icon_voice_right3);
            playingView = null;
        }
    }
}
