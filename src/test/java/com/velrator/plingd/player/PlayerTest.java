package com.velrator.plingd.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.service.MusicPlayerService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6 (playback) and 7 (interruptions) as a user meets them: an album's songs played from its
 * page, the player screen, the mini-player, the notification, calls and unplugging.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final PlayerTesting p = new PlayerTesting();
    private NavigationActivity screen;

    @Before
    public void setUp() throws Exception {
        Backend.ensureRunning();
        PlayerTesting.freshProcess();
    }

    /** Starts the app from its launcher, opens album 201 (as a link does) and taps "play all". */
    private void playAlbum() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("fragment", "AlbumOnlineActivity").putExtra("TYPE", "AB")
                .putExtra("LINK_OBJECT", "{\"id\":\"201\",\"name\":\"Monsoon Letters\",\"type\":\"A\"}");
        screen = Robolectric.buildActivity(NavigationActivity.class, open).setup().get();
        p.until(() -> {
            RecyclerView list = screen.findViewById(R.id.albumSongList);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        }, 20000);
        screen.findViewById(R.id.playall_album).performClick();
        playing(5001);
    }

    private void playing(long songId) throws InterruptedException {
        p.until(() -> MusicPlayerService.isPlaying() && MusicPlayerService.getCurrentSong().externalId == songId, 20000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void albumPlaysOnThePlayerScreenWithTimesAndLyrics() throws Exception {
        playAlbum();
        // the mini-player shows the song; tapping it opens the player screen
        assertEquals("Mazha Nilavu", text(R.id.fm_songtitle));
        assertTrue(shown(R.id.fm_pausebtn));
        screen.findViewById(R.id.fm_backfill).performClick();
        p.play(3000);
        assertEquals("Mazha Nilavu", text(R.id.song_title));
        assertEquals("Meera Kiran", text(R.id.artist_mp));
        assertEquals("00:03/00:08", text(R.id.currTime) + "/" + text(R.id.totTime));
        assertEquals(MusicPlayerService.getCurrentTrackInfo()[1], text(R.id.cur_lyrics));
        assertTrue(shown(R.id.lyrics_ll));

        // the song ends: the next one of the album follows, on the screen too
        p.play(5200);
        playing(5002);
        p.play(1000);
        assertEquals("Nilavu Raavu", text(R.id.song_title));
        assertEquals("00:10", text(R.id.totTime));
        assertEquals("Nilavu Raavu", text(R.id.fm_songtitle));

        // seek by dragging the bar
        SeekBar bar = screen.findViewById(R.id.progress_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        p.until(() -> MusicPlayerService.getCurrentPosition() >= 7000, 5000);
        p.play(1000);
        assertEquals("00:08", text(R.id.currTime));

        // pause keeps the place while the clock runs; play goes on from there
        screen.findViewById(R.id.pauseSongBtn).performClick();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
        assertTrue(shown(R.id.playSongBtn));
        assertTrue(shown(R.id.fm_playbtn));
        int at = MusicPlayerService.getCurrentPosition();
        p.play(4000);
        assertEquals(at, MusicPlayerService.getCurrentPosition());
        screen.findViewById(R.id.playSongBtn).performClick();
        p.until(MusicPlayerService::isPlaying, 5000);
        assertTrue(Math.abs(MusicPlayerService.getCurrentPosition() - at) < 1100);
        assertTrue(shown(R.id.pauseSongBtn));

        // next and previous
        screen.findViewById(R.id.nextSongBtn).performClick();
        playing(5003);
        p.play(500);
        assertEquals("Kaattu Thennal", text(R.id.song_title));
        screen.findViewById(R.id.prevSongBtn).performClick();
        playing(5002);
        p.play(500);
        assertEquals("Nilavu Raavu", text(R.id.song_title));
    }
}
