// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.ExoPlaybackException): the error
// handed to ExoPlayer.Listener.onPlayerError, wrapping what went wrong while reading.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
