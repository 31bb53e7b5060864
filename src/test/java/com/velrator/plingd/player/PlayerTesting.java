package com.velrator.plingd.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velrator.plingd.extras.AudioAds;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the platform for the player tests: commands sent by startService reach one
 * MusicPlayerService (created on the first), the main looper runs posts, the clock moves on.
 */
final class PlayerTesting {

    private ServiceController<MusicPlayerService> service;
    final java.util.List<String> actions = new ArrayList<>();
    private int startId;

    /** Process-wide state goes back to a fresh start (the test JVM keeps static fields between tests). */
    static void freshProcess() throws Exception {
        set(MusicPlayerService.class, "playerState", MusicPlayerService.PlayerState.Init);
        for (String name : new String[]{"currentSong", "exoPlayer", "adPlayer", "mediaPlayer", "trackMarkers"}) {
            set(MusicPlayerService.class, name, null);
        }
        set(MusicPlayerService.class, "duration", 0);
        set(AudioAds.class, "playedMillis", 0L);
        set(AudioAds.class, "playStartMillis", 0L);
        set(AudioAds.class, "adIntervalMinutes", -1L);
        AudioAds.currentAd = null;
        AppSettings.currentPlaylist = null;
        AppSettings.playHistory = new ArrayList<>();
    }

    /** The proxy thread would outlive the test (the process ends it on a phone). */
    static void stopProxy() throws Exception {
        Object proxy = get(MusicPlayerService.class, "localProxy");
        if (proxy != null) {
            ((com.velrator.plingd.util.LocalProxy) proxy).stopProxy();
        }
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of an object, whatever its access. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    MusicPlayerService service() {
        return service == null ? null : service.get();
    }

    /** Runs commands and posts until neither is left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver());
    }

    /** Hands every started-service intent for the player to the service (others are dropped); true if any. */
    boolean deliver() {
        boolean any = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && MusicPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(MusicPlayerService.class).create();
                }
                any = true;
                actions.add(intent.getAction());
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
        return any;
    }

    /** Runs posts and commands until the condition holds (real time bounded, the clock stands). */
    void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms; state "
                        + MusicPlayerService.getPlayerState() + ", commands " + actions);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the clock run on by ms, with posts and commands on the way. */
    void play(long ms) {
        long step = 250;
        for (long done = 0; done < ms; done += step) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - done)));
        }
        settle();
    }
}
