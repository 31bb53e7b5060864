// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.ExoPlayer): a player for one audio
// renderer that plays by the clock. prepare() reads the renderer's source to its end on a
// background thread (so streams, the local proxy and files are really read), then the player is
// READY with a duration of the bytes read at 128 kbit/s. While playWhenReady the position follows
// SystemClock.uptimeMillis(); at the duration the player is ENDED. A read error goes to
// Listener.onPlayerError. Listeners are called on the main looper; nothing reaches the listeners
// of a player after release().
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /** getDuration() before the duration is known. */
    public static final long UNKNOWN_TIME = -1;

    /** 128 kbit/s. */
    private static final long BYTES_PER_SECOND = 128000 / 8;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {

        private Factory() {
        }

        /** Only one (audio) renderer is played. */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /** Position at clockBase. */
    private long positionMs;
    private long clockBase;
    /** Bumped by each prepare and by release, so a load that finishes late is dropped. */
    private int loadId;
    private Thread loader;
    private volatile boolean released;

    private ExoPlayer() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void prepare(MediaCodecAudioTrackRenderer... renderers) {
        if (released) {
            throw new IllegalStateException("Player is released");
        }
        if (loader != null) {
            loader.interrupt();
        }
        final ExtractorSampleSource source = renderers[0].getSource();
        final int id = ++loadId;
        mainHandler.removeCallbacks(endCheck);
        state = STATE_PREPARING;
        durationMs = UNKNOWN_TIME;
        positionMs = 0;
        clockBase = SystemClock.uptimeMillis();
        notifyState();
        loader = new Thread(() -> {
            try {
                long bytes = source.readToEnd();
                loaded(id, bytes > 0 ? bytes : 0,
                        bytes > 0 ? null : new IOException("No audio data in source"));
            } catch (IOException | RuntimeException e) {
                loaded(id, 0, e);
            }
        }, "ExoPlayer:Loader");
        loader.start();
    }

    private synchronized void loaded(int id, long bytes, final Exception error) {
        if (released || id != loadId) {
            return;
        }
        loader = null;
        if (error != null) {
            state = STATE_IDLE;
            final ExoPlaybackException failure = new ExoPlaybackException(error);
            mainHandler.post(() -> {
                if (released) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onPlayerError(failure);
                }
            });
            return;
        }
        durationMs = bytes * 1000 / BYTES_PER_SECOND;
        positionMs = Math.min(positionMs, durationMs);
        clockBase = SystemClock.uptimeMillis();
        state = STATE_READY;
        notifyState();
        scheduleEnd();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        freeze();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyState();
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void seekTo(long positionMs) {
        freeze();
        long target = Math.max(0, positionMs);
        if (durationMs != UNKNOWN_TIME) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        if (state == STATE_ENDED && target < durationMs) {
            state = STATE_READY;
            notifyState();
        }
        scheduleEnd();
    }

    public synchronized long getCurrentPosition() {
        if (isRunning()) {
            return Math.min(durationMs, positionMs + (SystemClock.uptimeMillis() - clockBase));
        }
        return positionMs;
    }

    public synchronized long getDuration() {
        return durationMs;
    }

    /** Keeps position and duration as they were, so both can still be read. */
    public synchronized void release() {
        if (released) {
            return;
        }
        freeze();
        released = true;
        loadId++;
        state = STATE_IDLE;
        mainHandler.removeCallbacks(endCheck);
        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
    }

    private boolean isRunning() {
        return playWhenReady && state == STATE_READY && !released;
    }

    /** Takes the running position as the new base. */
    private void freeze() {
        positionMs = getCurrentPosition();
        clockBase = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        mainHandler.removeCallbacks(endCheck);
        if (isRunning()) {
            mainHandler.postAtTime(endCheck, clockBase + (durationMs - positionMs));
        }
    }

    private synchronized void checkEnded() {
        if (!isRunning()) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            scheduleEnd();
            return;
        }
        positionMs = durationMs;
        clockBase = SystemClock.uptimeMillis();
        state = STATE_ENDED;
        notifyState();
    }

    private void notifyState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }
}
