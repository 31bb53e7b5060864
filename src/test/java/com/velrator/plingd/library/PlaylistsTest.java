/*
 * UI tests for user playlists, favourites and the playing queue, run through LibraryTesting on a
 * NavigationActivity started with three downloaded songs of album 201. Screens are opened from the
 * drawer, and song row menus and dialogs create and fill playlists. The tests then check the
 * playlists page, the playlist song list, the player's queue view and the order in which
 * MusicPlayerService plays. Dragging and swiping of queue rows are built from MotionEvents.
 * Now-playing changes are posted as RefreshRequest events on the default EventBus. Rebinding
 * helpers check that a reused row view takes on its new song's state.
 */
package com.velrator.plingd.library;

import static com.velrator.plingd.library.LibraryTesting.downloaded;
import static com.velrator.plingd.library.LibraryTesting.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Test
    public void playlistIsCreatedFilledOpenedReorderedAndPlayedInItsOrder() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        app.drawer(R.id.offline_songs);
        app.click("Monsoon Letters");

        // The first song makes a new playlist (a name is required), the others go to its end.
        app.songMenu(R.id.mysongList, "Nilavu Raavu", R.id.add_to_playlist);
        // The add-to-playlist menu opens a dialog. Its add button reveals the new-playlist form,
        // and create with an empty name sets an error on the field and stores no playlist.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add).performClick();
        dialog.findViewById(R.id.create).performClick();
        assertNotNull(((EditText) dialog.findViewById(R.id.playlistName)).getError());
        assertTrue(MediaLibrary.getUserPlaylists().isEmpty());
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("road mix");
        dialog.findViewById(R.id.create).performClick();
        app.idle();
        // Later songs pick the existing playlist by clicking the parent view of its name label in
        // the dialog's list.
        for (String title : new String[]{"Kaattu Thennal", "Mazha Nilavu"}) {
            app.songMenu(R.id.mysongList, title, R.id.add_to_playlist);
            dialog = ShadowDialog.getLatestDialog();
            ((View) LibraryTesting.find(dialog.findViewById(R.id.scrollView), "road mix").getParent()).performClick();
            app.idle();
        }

        // Its card on the playlists page opens its songs, in the order they were added.
        app.drawer(R.id.playlists);
        // The card shows the name as Road mix, capitalised, with the song count.
        assertEquals(asList("Road mix", "3 Songs"), texts(app.activity.findViewById(R.id.pm_scroll)));
        app.click("Road mix");
        assertEquals("3 Songs", ((TextView) app.activity.findViewById(R.id.pll_no_of_songs)).getText().toString());
        assertEquals(asList("Nilavu Raavu", "Kaattu Thennal", "Mazha Nilavu"), titles(app.activity.findViewById(R.id.pll_SongList)));
        // Play all makes the first added song current.
        app.activity.findViewById(R.id.pll_playall).performClick();
        app.idle();
        assertEquals("Nilavu Raavu", MusicPlayerService.getCurrentSong().title);

        // The player's playlist button shows the queue; the last song is dragged to the top.
        app.activity.findViewById(R.id.fm_backfill).performClick();
        app.idle();
        // The full player is opened first through fm_backfill; its playlist button then shows the
        // queue list.
        app.activity.findViewById(R.id.btnplaylist).performClick();
        app.idle();
        ListView queue = app.activity.findViewById(R.id.listView_playlist);
        assertEquals(asList("Nilavu Raavu", "Kaattu Thennal", "Mazha Nilavu"), texts(queue));
        // Dragging index 2 onto index 0 moves Mazha Nilavu to the top, and the other two shift
        // down one place.
        drag(app, queue, 2, 0);
        assertEquals(asList("Mazha Nilavu", "Nilavu Raavu", "Kaattu Thennal"), texts(queue));

        // Tapping a row plays it; next follows the new order.
        LibraryTesting.find(queue, "Mazha Nilavu").performClick();
        app.idle();
        List<String> played = new ArrayList<>();
        // Each step records the current song, then sends the service a com.velrator.NEXT intent
        // with next set; the song reached after the third step is not checked.
        for (int i = 0; i < 3; i++) {
            played.add(MusicPlayerService.getCurrentSong().title);
            app.activity.startService(new Intent(app.activity, MusicPlayerService.class).setAction("com.velrator.NEXT").putExtra("next", true));
            app.idle();
        }
        assertEquals(asList("Mazha Nilavu", "Nilavu Raavu", "Kaattu Thennal"), played);
    }

    @Test
    public void likedSongsMakeTheFavouritesList() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        app.drawer(R.id.playlists);
        // With no user playlist and nothing liked, the empty-state view is visible.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.no_playlist).getVisibility());

        app.drawer(R.id.offline_songs);
        app.click("Monsoon Letters");
        // Liking from the album's row menu is what makes the Favourites card appear.
        app.songMenu(R.id.mysongList, "Mazha Nilavu", R.id.like_song);
        app.songMenu(R.id.mysongList, "Kaattu Thennal", R.id.like_song);
        app.drawer(R.id.playlists);
        assertEquals(asList("Favourites", "2 Songs"), texts(app.activity.findViewById(R.id.pm_scroll)));
        app.click("Favourites");
        // The list shows Kaattu Thennal before Mazha Nilavu, the reverse of the order they were
        // liked in.
        assertEquals(asList("Kaattu Thennal", "Mazha Nilavu"), titles(app.activity.findViewById(R.id.pll_SongList)));

        // Play all queues the favourites in the list's order.
        app.activity.findViewById(R.id.pll_playall).performClick();
        app.idle();
        List<String> queue = new ArrayList<>();
        // The queue is read straight from MediaLibrary rather than from a view.
        for (PlaylistSong ps : MediaLibrary.getDefaultPlaylistEntries()) queue.add(ps.song.title);
        assertEquals(asList("Kaattu Thennal", "Mazha Nilavu"), queue);
    }

    @Test
    public void favouritesMarkOnlyTheSongNowPlayingAndStillWorkOnceEmpty() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        app.drawer(R.id.offline_songs);
        app.click("Monsoon Letters");
        app.songMenu(R.id.mysongList, "Mazha Nilavu", R.id.like_song);
        app.songMenu(R.id.mysongList, "Kaattu Thennal", R.id.like_song);
        app.drawer(R.id.playlists);
        app.click("Favourites");
        RecyclerView list = app.activity.findViewById(R.id.pll_SongList);
        // 5001 is announced and then 5003. The first highlight must be cleared, leaving Kaattu
        // Thennal (5003) blue and Mazha Nilavu (5001) black.
        nowPlaying(app, 5001);
        nowPlaying(app, 5003);
        assertEquals(Color.BLACK, LibraryTesting.find(list, "Mazha Nilavu").getCurrentTextColor());
        assertEquals(app.activity.getResources().getColor(R.color.blue), LibraryTesting.find(list, "Kaattu Thennal").getCurrentTextColor());

        // Both songs unliked while another screen is on top: back shows an empty but working list.
        app.drawer(R.id.settings);
        // Every stored song is unliked directly in the database while Settings is on top, so the
        // favourites screen gets no notice of the change.
        for (Song s : new Select().from(Song.class).<Song>execute()) {
            s.liked = false;
            s.save();
        }
        // Going back returns to Favourites, which must rebuild with zero songs yet still have an
        // adapter and a play-all listener.
        app.activity.onBackPressed();
        app.idle();
        assertEquals("0 Songs", ((TextView) app.activity.findViewById(R.id.pll_no_of_songs)).getText().toString());
        assertNotNull(((RecyclerView) app.activity.findViewById(R.id.pll_SongList)).getAdapter());
        assertTrue(app.activity.findViewById(R.id.pll_playall).hasOnClickListeners());
    }

    /**
     * Posts a CURRENTSONG RefreshRequest carrying an external song id, then idles so the work it
     * posts runs before the caller asserts.
     */
    private static void nowPlaying(LibraryTesting app, long externalId) {
        RefreshRequest playing = new RefreshRequest();
        playing.type = RefreshRequest.RefreshType.CURRENTSONG;
        playing.songId = externalId;
        EventBus.getDefault().post(playing);
        app.idle();
    }

    @Test
    public void queueRowsAreRemovedSavedClearedAndLoaded() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        app.drawer(R.id.offline_songs);
        app.click("Monsoon Letters");
        // Playing the whole album queues Mazha Nilavu, Nilavu Raavu and Kaattu Thennal.
        app.activity.findViewById(R.id.playall_album_my).performClick();
        app.idle();
        app.activity.findViewById(R.id.fm_backfill).performClick();
        app.idle();
        app.activity.findViewById(R.id.btnplaylist).performClick();
        app.idle();
        ListView queue = app.activity.findViewById(R.id.listView_playlist);
        assertEquals(asList("Mazha Nilavu", "Nilavu Raavu", "Kaattu Thennal"), texts(queue));

        // A row swiped sideways leaves the queue.
        long down = SystemClock.uptimeMillis();
        // The touch lands 5 px below the top of the second row and travels from x = 10 through
        // half the width to width minus 10. This sideways swipe removes Nilavu Raavu.
        float y = queue.getChildAt(1).getTop() + 5;
        queue.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        queue.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, queue.getWidth() / 2f, y, 0));
        queue.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, queue.getWidth() - 10, y, 0));
        app.idle();
        assertEquals(asList("Mazha Nilavu", "Kaattu Thennal"), texts(queue));

        // Saved as a new playlist, cleared, then loaded back.
        app.activity.findViewById(R.id.save).performClick();
        app.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is the same dialog as for add to playlist: add opens the name field before create.
        dialog.findViewById(R.id.add).performClick();
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("evening");
        dialog.findViewById(R.id.create).performClick();
        app.idle();
        // Clearing empties the queue view; the saved playlist keeps its songs.
        app.activity.findViewById(R.id.clear).performClick();
        app.idle();
        assertEquals(asList(), texts(app.activity.findViewById(R.id.listView_playlist)));
        // Load offers the saved playlists in an AlertDialog list, with evening as item 0.
        app.activity.findViewById(R.id.load_playlist).performClick();
        app.idle();
        android.app.AlertDialog load = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("evening", load.getListView().getAdapter().getItem(0));
        org.robolectric.Shadows.shadowOf(load).clickOnItem(0);
        app.idle();
        assertEquals(asList("Mazha Nilavu", "Kaattu Thennal"), texts(app.activity.findViewById(R.id.listView_playlist)));
    }

    @Test
    public void favouriteRowsShowTheirOwnSongWhenBoundAgain() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        // Newest first: Kaattu Thennal (not downloaded, no album), Nilavu Raavu (waiting), Mazha Nilavu.
        Song plain = keep(5003, 0, true);
        // The plain song has download state 0 and no album, yet its row must still get a play
        // listener.
        plain.album = null;
        plain.save();
        keep(5002, -2, true);
        keep(5001, 1, true);
        app.drawer(R.id.playlists);
        app.click("Favourites");
        // Keeps the view of the first row, Kaattu Thennal, so it can be rebound later.
        View row = app.row(R.id.pll_SongList, "Kaattu Thennal");
        assertTrue(row.findViewById(R.id.btnplay).hasOnClickListeners());
        // Playing Mazha Nilavu makes it the blue row. In this newest-first list it is index 2, so
        // the indexes passed below are playing 2, waiting 1, plain 0.
        app.row(R.id.pll_SongList, "Mazha Nilavu").findViewById(R.id.btnplay).performClick();
        app.idle();
        assertBoundAgainAsItsSong(app, row, 2, 1, 0);
    }

    @Test
    public void playlistRowsShowTheirOwnSongWhenBoundAgain() throws Exception {
        LibraryTesting app = startWithMonsoonLetters();
        Playlist mix = new Playlist();
        mix.name = "road mix";
        mix.save();
        // ids and states pair up by index: 5001 downloaded (1), 5002 waiting (-2), 5003 plain (0).
        // The entry order also follows the index.
        long[] ids = {5001, 5002, 5003};
        int[] states = {1, -2, 0};
        for (int i = 0; i < 3; i++) {
            PlaylistSong entry = new PlaylistSong();
            entry.playlist = mix;
            // liked is false so these songs stay out of Favourites.
            entry.song = keep(ids[i], states[i], false);
            entry.order = i;
            entry.save();
        }
        app.drawer(R.id.playlists);
        app.click("Road mix");
        app.row(R.id.pll_SongList, "Mazha Nilavu").findViewById(R.id.btnplay).performClick();
        app.idle();
        assertEquals("Mazha Nilavu", MusicPlayerService.getCurrentSong().title);
        // This list follows the entry order, so playing is index 0, waiting 1 and plain 2.
        assertBoundAgainAsItsSong(app, app.row(R.id.pll_SongList, "Kaattu Thennal"), 0, 1, 2);
    }

    /** A stored song of album 201 put in a download state (and liked). */
    private static Song keep(long id, int downloaded, boolean liked) {
        // The id must be one stored by startWithMonsoonLetters.
        Song s = MediaLibrary.findSongByExternalId(id);
        s.downloaded = downloaded;
        s.liked = liked;
        s.save();
        return s;
    }

    /** The row bound in turn for the playing downloaded song, the waiting one and the plain one, then the first again. */
    private static void assertBoundAgainAsItsSong(LibraryTesting app, View row, int playing, int waiting, int plain) {
        // The same view is rebound to each position to check that colour, wait icon and download
        // button are set for each song, not left over from the previous binding.
        app.rebind(R.id.pll_SongList, row, playing);
        assertEquals(ContextCompat.getColor(app.activity, R.color.blue), LibraryTesting.titleColor(row));
        app.rebind(R.id.pll_SongList, row, waiting);
        assertEquals(ContextCompat.getColor(app.activity, R.color.text_dark), LibraryTesting.titleColor(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dwnWait).getVisibility());
        app.rebind(R.id.pll_SongList, row, plain);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btndownload).getVisibility());
        // The plain song shows the download button and hides the wait icon that the waiting song's
        // binding showed.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.dwnWait).getVisibility());
        app.rebind(R.id.pll_SongList, row, playing);
        // Back on the playing downloaded song, the download listener set during the plain binding
        // must be gone.
        assertFalse(row.findViewById(R.id.btndownload).hasOnClickListeners());
    }

    /**
     * Reads firstLine from the attached child views only, so rows not laid out on screen are
     * missing from the result.
     */
    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        return out;
    }

    /** The app started with the three songs of album 201 downloaded. */
    static LibraryTesting startWithMonsoonLetters() throws Exception {
        LibraryTesting app = new LibraryTesting();
        downloaded(5001, "Mazha Nilavu", "201", "Monsoon Letters");
        downloaded(5002, "Nilavu Raavu", "201", "Monsoon Letters");
        downloaded(5003, "Kaattu Thennal", "201", "Monsoon Letters");
        // Songs are stored before start so the first screens already see them.
        app.start();
        return app;
    }

    /** A long press on row from, moved over row to, then let go. */
    static void drag(LibraryTesting app, ListView list, int from, int to) {
        long down = SystemClock.uptimeMillis();
        View fromRow = list.getChildAt(from), toRow = list.getChildAt(to);
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromRow.getTop() + 5, 0));
        // Moves the main looper one second ahead so the held press counts as a long press before
        // the move.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, toRow.getTop() + 5, 0));
        // MOVE and UP share one time and one point over the target row, so the row is dropped
        // where it was moved.
        list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, x, toRow.getTop() + 5, 0));
        app.idle();
    }
}
