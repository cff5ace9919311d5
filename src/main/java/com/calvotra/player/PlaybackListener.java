package com.calvotra.player;

/**
 * Told on the UI thread when an AudioPlayer's playback reaches its end.
 */
public interface PlaybackListener {

    void onCompletion();
}
