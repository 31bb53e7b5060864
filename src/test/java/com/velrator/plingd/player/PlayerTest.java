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
 * Playback and interruptions as a user meets them: an album's songs played from its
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

    private void playAlbum() throws Exception {
        playAlbum("201", "Monsoon Letters", 5001);
    }

    /** Starts the app from its launcher, opens the album (as a link does) and taps "play all". */
    private void playAlbum(String id, String name, long firstSong) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("fragment", "AlbumOnlineActivity").putExtra("TYPE", "AB")
                .putExtra("LINK_OBJECT", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"A\"}");
        screen = Robolectric.buildActivity(NavigationActivity.class, open).setup().get();
        p.until(() -> {
            RecyclerView list = screen.findViewById(R.id.albumSongList);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        }, 20000);
        screen.findViewById(R.id.playall_album).performClick();
        playing(firstSong);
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

    @org.junit.After
    public void tearDown() throws Exception {
        PlayerTesting.stopProxy();
    }

    @Test
    public void albumPlaysOnThePlayerScreenWithTimesAndLyrics() throws Exception {
        playAlbum();
        // the stream goes through the local proxy, which only this device can reach
        Object proxy = PlayerTesting.get(MusicPlayerService.class, "localProxy");
        assertTrue(((java.net.ServerSocket) PlayerTesting.field(proxy, "serverSocket")).getInetAddress().isLoopbackAddress());
        // the mini-player shows the song; tapping it opens the player screen
        assertEquals("Mazha Nilavu", text(R.id.fm_songtitle));
        assertTrue(shown(R.id.fm_pausebtn));
        screen.findViewById(R.id.fm_backfill).performClick();
        p.play(3000);
        assertEquals("Mazha Nilavu", text(R.id.song_title));
        assertEquals("Meera Kiran", text(R.id.artist_mp));
        assertEquals("00:03/00:08", text(R.id.currTime) + "/" + text(R.id.totTime));
        assertEquals(MusicPlayerService.getCurrentLyricLines()[1], text(R.id.cur_lyrics));
        assertTrue(shown(R.id.lyrics_ll));

        // the song ends: the next one of the album follows, on the screen too
        p.play(5200);
        playing(5002);
        p.play(1000);
        assertEquals("Nilavu Raavu", text(R.id.song_title));
        assertEquals("00:10", text(R.id.totTime));

        // seek by dragging the bar
        SeekBar bar = screen.findViewById(R.id.progress_bar);
        bar.setProgress(7000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        p.until(() -> MusicPlayerService.getCurrentPosition() >= 7000, 5000);
        p.play(2000);
        assertEquals("00:08", text(R.id.currTime));

        // pause keeps the place while the clock runs; play goes on from there
        screen.findViewById(R.id.pauseSongBtn).performClick();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
        assertTrue(shown(R.id.playSongBtn));
        int at = MusicPlayerService.getCurrentPosition();
        p.play(4000);
        assertTrue(Math.abs(MusicPlayerService.getCurrentPosition() - at) < 100);
        screen.findViewById(R.id.playSongBtn).performClick();
        p.until(MusicPlayerService::isPlaying, 5000);
        assertTrue(Math.abs(MusicPlayerService.getCurrentPosition() - at) < 1100);
        assertTrue(shown(R.id.pauseSongBtn));

        // like and share the song
        screen.findViewById(R.id.btnLike).performClick();
        assertTrue(com.velrator.plingd.util.MediaLibrary.findSongByExternalId(5002).liked);
        screen.findViewById(R.id.btnshare).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/sg5002/nilavu_raavu"));

        // next and previous
        screen.findViewById(R.id.nextSongBtn).performClick();
        playing(5003);
        p.play(500);
        assertEquals("Kaattu Thennal", text(R.id.song_title));
        screen.findViewById(R.id.prevSongBtn).performClick();
        playing(5002);
        p.play(500);
        assertEquals("Nilavu Raavu", text(R.id.song_title));

        // the first song, streamed to its end, was kept: it plays again from the kept copy
        p.until(() -> downloadState(5001) == 2, 5000);
        int asked = mediaRequests(5001);
        screen.findViewById(R.id.prevSongBtn).performClick();
        playing(5001);
        assertEquals(asked, mediaRequests(5001));
        byte[] head = new byte[4];
        for (java.io.File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            if (f.getName().startsWith("UNE5001")) {
                try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                    in.read(head);
                }
            }
        }
        assertEquals("RIFF", new String(head, java.nio.charset.StandardCharsets.US_ASCII));
        // played again, it is decoded again: the copy made before is gone
        screen.findViewById(R.id.nextSongBtn).performClick();
        playing(5002);
        screen.findViewById(R.id.prevSongBtn).performClick();
        playing(5001);
        assertEquals(1, RuntimeEnvironment.getApplication().getCacheDir().listFiles((d, name) -> name.startsWith("UNE")).length);
    }

    @Test
    public void aStreamWhoseChecksumBeginsWithZeroIsKept() throws Exception {
        playAlbum("215", "First Rain", 5043);
        toEnd();
        playing(5044); // the MD5 of its stream begins with 0
        toEnd();
        p.until(() -> downloadState(5044) == 2, 5000);
    }

    @Test
    public void withoutANetworkTheNextStreamCannotPlay() throws Exception {
        playAlbum();
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        toEnd();
        p.until(() -> p.actions.contains("com.velrator.CANTPLAY"), 20000);
    }

    /** Read past the data layer, whose loads refresh the shared row objects other threads write. */
    private static int downloadState(long songId) {
        try (android.database.Cursor c = com.activeandroid.ActiveAndroid.getDatabase().rawQuery(
                "select IsDownloaded from Song where ExternalId = ?", new String[]{String.valueOf(songId)})) {
            return c.moveToFirst() ? c.getInt(0) : -99;
        }
    }

    private static int mediaRequests(long songId) {
        int n = 0;
        for (com.google.gson.JsonElement e : Backend.posted("media")) {
            if (e.getAsJsonObject().get("path").getAsString().startsWith("/m/" + songId + "/")) n++;
        }
        return n;
    }

    /** Lets the current song run to its end. */
    private void toEnd() {
        p.play(MusicPlayerService.getDuration() - MusicPlayerService.getCurrentPosition() + 300);
    }

    private long current() {
        return MusicPlayerService.getCurrentSong().externalId;
    }

    @Test
    public void repeatButtonChoosesWhatFollowsTheLastSong() throws Exception {
        playAlbum();
        screen.findViewById(R.id.fm_backfill).performClick();
        p.play(500);
        View loop = screen.findViewById(R.id.btnLoop);
        // repeat all (the default): after the last song the first comes again
        screen.findViewById(R.id.nextSongBtn).performClick();
        playing(5002);
        screen.findViewById(R.id.nextSongBtn).performClick();
        playing(5003);
        toEnd();
        playing(5001);

        // repeat one: the song starts over
        loop.performClick();
        toEnd();
        p.until(() -> MusicPlayerService.isPlaying() && MusicPlayerService.getCurrentPosition() < 1000, 20000);
        assertEquals(5001, current());

        // shuffle: the other two songs come, each once, before any repeats
        loop.performClick();
        java.util.Set<Long> heard = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            long before = current();
            toEnd();
            p.until(() -> MusicPlayerService.isPlaying() && current() != before, 20000);
            heard.add(current());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(5002L, 5003L)), heard);

        // no repeat: playing stops after the last song
        loop.performClick();
        while (current() != 5003) {
            long before = current();
            screen.findViewById(R.id.nextSongBtn).performClick();
            p.until(() -> MusicPlayerService.isPlaying() && current() != before, 20000);
        }
        toEnd();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Stopped, 10000);
        p.play(2000);
        assertFalse(MusicPlayerService.isPlaying());
        assertTrue(shown(R.id.playSongBtn));
    }

    @Test
    public void aSongThatCannotBePlayedIsSkippedAndDropped() throws Exception {
        playAlbum();
        // a song imported from the phone whose file has since gone, queued to play next
        java.io.File file = java.io.File.createTempFile("gone", ".mp3");
        com.velrator.plingd.domain.Song gone = com.velrator.plingd.util.MediaLibrary.saveDeviceSong(
                new com.velrator.plingd.model.DeviceSong(991, 1, "Me", "Gone Song", file.getPath(), "gone.mp3", "1000", "Phone Album"),
                RuntimeEnvironment.getApplication());
        com.velrator.plingd.util.MediaLibrary.addSongToCurrentPlaylist(gone, false, false);
        assertTrue(file.delete());

        toEnd();
        playing(5002);
        assertEquals(null, com.velrator.plingd.util.MediaLibrary.findSongByExternalId(991));
        // the album's own songs stay
        assertNotEquals(null, com.velrator.plingd.util.MediaLibrary.findSongByExternalId(5001));
        assertNotEquals(null, com.velrator.plingd.util.MediaLibrary.findSongByExternalId(5003));
    }

    @Test
    public void aLoneSongThatCannotBePlayedLeavesThePlayButtonOnTheMiniPlayer() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        screen = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // the only song of the queue: imported from the phone, its file since gone
        java.io.File file = java.io.File.createTempFile("gone", ".mp3");
        com.velrator.plingd.util.MediaLibrary.addSongToCurrentPlaylist(com.velrator.plingd.util.MediaLibrary.saveDeviceSong(
                new com.velrator.plingd.model.DeviceSong(992, 1, "Me", "Lone Song", file.getPath(), "lone.mp3", "1000", "Phone Album"),
                RuntimeEnvironment.getApplication()), false, false);
        assertTrue(file.delete());
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MusicPlayerService.class)
                .setAction("com.velrator.PLAYLIST"));
        state(PlayerState.Error);
        assertTrue(shown(R.id.fm_playbtn));
        assertFalse(shown(R.id.loading_flot));
    }

    /** The notification's view as the status bar shows it. */
    private View notification() {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111111);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state));
    }

    @Test
    public void notificationButtonsCallsAndUnpluggingChangePlayback() throws Exception {
        playAlbum();
        View n = notification();
        assertEquals("Mazha Nilavu", ((TextView) n.findViewById(R.id.song_title_noti)).getText().toString());
        p.play(2000);

        // pause from the notification: the mini-player follows, the place is kept
        n.findViewById(R.id.song_play_noti).performClick();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
        assertTrue(shown(R.id.fm_playbtn));
        int at = MusicPlayerService.getCurrentPosition();
        p.play(3000);
        notification().findViewById(R.id.song_play_noti).performClick();
        p.until(MusicPlayerService::isPlaying, 5000);
        assertTrue(Math.abs(MusicPlayerService.getCurrentPosition() - at) < 100);
        assertTrue(shown(R.id.fm_pausebtn));

        notification().findViewById(R.id.song_next_noti).performClick();
        playing(5002);
        assertEquals("Nilavu Raavu", ((TextView) notification().findViewById(R.id.song_title_noti)).getText().toString());
        p.play(1000);

        // a call pauses, its end resumes
        phone("RINGING");
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
        phone("OFFHOOK");
        p.play(5000);
        assertFalse(MusicPlayerService.isPlaying());
        phone("IDLE");
        p.until(MusicPlayerService::isPlaying, 5000);

        // music the user paused stays paused after a call
        notification().findViewById(R.id.song_play_noti).performClick();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
        phone("RINGING");
        phone("IDLE");
        p.play(1000);
        assertFalse(MusicPlayerService.isPlaying());

        // unplugging the headset pauses
        notification().findViewById(R.id.song_play_noti).performClick();
        p.until(MusicPlayerService::isPlaying, 5000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.Paused, 5000);
    }

    @Test
    public void anAudioAdPlaysBetweenSongsWhenOneIsDue() throws Exception {
        // the ad's audio file, downloaded by the offer sync of the start, plays on the platform player
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 100));
        playAlbum();
        p.until(() -> new com.activeandroid.query.Select().from(com.velrator.plingd.domain.OfferDn.class)
                .where("IsDownloaded = 1 and r = 1").executeSingle() != null, 20000);
        // 15 minutes of music since the last ad (no listening history: an ad every 15 minutes)
        PlayerTesting.set(com.velrator.plingd.extras.AudioAds.class, "playedMillis", 15 * 60000L);

        toEnd();
        p.until(() -> MusicPlayerService.getPlayerState() == PlayerState.AdPlaying, 5000);
        assertEquals(screen.getString(R.string.audio_ad), text(R.id.fm_songtitle));
        // one play is counted once
        assertEquals(1, new com.activeandroid.query.Select().from(com.velrator.plingd.domain.OfferDn.class)
                .where("a_c > 0").<com.velrator.plingd.domain.OfferDn>executeSingle().aCount);
        // skipping is not taken while the ad plays
        screen.findViewById(R.id.next).performClick();
        p.settle();
        assertEquals(PlayerState.AdPlaying, MusicPlayerService.getPlayerState());

        p.play(3200);
        playing(5002);
        assertEquals("Nilavu Raavu", text(R.id.fm_songtitle));
    }

    /** A media button press (down, then up) as the system hands it to a receiver or the session. */
    private void press(int key, java.util.function.Consumer<Intent> to) {
        for (int a : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            to.accept(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(a, key)));
        }
        p.settle();
    }

    private void state(PlayerState s) throws InterruptedException {
        p.until(() -> MusicPlayerService.getPlayerState() == s, 5000);
    }

    @Test
    public void audioFocusMediaButtonsAndBluetoothChangePlayback() throws Exception {
        playAlbum();
        Context app = RuntimeEnvironment.getApplication();
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf((android.media.AudioManager)
                app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // loss, transient loss and duck pause; gaining focus back resumes
        for (int loss : new int[]{-1, -2, -3}) {
            focus.onAudioFocusChange(loss);
            state(PlayerState.Paused);
            focus.onAudioFocusChange(1);
            state(PlayerState.Playing);
        }
        // headset buttons reach the lock screen receiver (its manifest filter) and the media session
        press(android.view.KeyEvent.KEYCODE_MEDIA_PAUSE, app::sendBroadcast);
        state(PlayerState.Paused);
        // music the user paused stays paused when focus comes back
        focus.onAudioFocusChange(-1);
        focus.onAudioFocusChange(1);
        p.play(500);
        assertEquals(PlayerState.Paused, MusicPlayerService.getPlayerState());
        press(android.view.KeyEvent.KEYCODE_MEDIA_PLAY, app::sendBroadcast);
        state(PlayerState.Playing);
        press(android.view.KeyEvent.KEYCODE_MEDIA_NEXT, app::sendBroadcast);
        playing(5002);
        Object session = ((android.support.v4.media.session.MediaSessionCompat) PlayerTesting.field(p.service(), "mediaSession")).getMediaSession();
        android.media.session.MediaSession.Callback cb = (android.media.session.MediaSession.Callback)
                PlayerTesting.field(PlayerTesting.field(session, "mCallback"), "mCallback");
        press(android.view.KeyEvent.KEYCODE_MEDIA_PAUSE, cb::onMediaButtonEvent);
        state(PlayerState.Paused);
        // the service's media button receiver (Bluetooth headset keys)
        com.velrator.plingd.extras.BlueToothHeadset keys = new com.velrator.plingd.extras.BlueToothHeadset();
        press(android.view.KeyEvent.KEYCODE_MEDIA_PLAY, i -> keys.onReceive(app, i));
        state(PlayerState.Playing);
        press(android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS, i -> keys.onReceive(app, i));
        playing(5001);
        // a Bluetooth speaker (A2DP) or headset going away pauses
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE, 0));
        state(PlayerState.Paused);
        press(android.view.KeyEvent.KEYCODE_MEDIA_PLAY, app::sendBroadcast);
        state(PlayerState.Playing);
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE, 0));
        state(PlayerState.Paused);
    }
}
