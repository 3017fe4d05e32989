package com.pelrotia.vantop.common;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one player of voice clips: a new clip stops the one playing.
 */
public class MediaManager {
    private static MediaPlayer mPlayer;

    /**
     * Plays a file path or URL; the listener, if any, hears the end, or an error.
     */
    public static void playSound(String filePath, final MediaPlayer.OnCompletionListener onCompletionListener) {
        stop();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(onCompletionListener);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                ended(onCompletionListener, mp);
                return true;
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            mPlayer.setDataSource(filePath);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            stop();
            ended(onCompletionListener, null);
        }
    }

    private static void ended(MediaPlayer.OnCompletionListener listener, MediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion(mp);
        }
    }

    /**
     * Stops and releases the clip playing, if any.
     */
    public static void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
