/*
 * Drives the offline song screens end to end through LibraryTesting. Songs are saved as downloaded
 * before the activity starts; then the drawer, filter box, album entry, row menus and play buttons
 * are used as a user would. The tests check shown texts, the default playlist, the current song,
 * row colours and the share intent. Each test builds a fresh LibraryTesting first, because its
 * constructor resets the static player state the previous test left behind.
 */
package com.velrator.plingd.library;

import static com.velrator.plingd.library.LibraryTesting.downloaded;
import static com.velrator.plingd.library.LibraryTesting.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrator.plingd.R;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySongsTest {

    @Test
    public void downloadedAlbumsAreListedFilteredOpenedAndPlayed() throws Exception {
        LibraryTesting app = new LibraryTesting();
        // Songs are saved before start() so the screen finds them on its first load; 5001 and 5002
        // share album 201, which is why that album later reports "2 Offline Songs".
        downloaded(5001, "Mazha Nilavu", "201", "Monsoon Letters");
        downloaded(5002, "Nilavu Raavu", "201", "Monsoon Letters");
        downloaded(5004, "Nilavu Thira", "202", "Kayal Nights");
        app.start();
        app.drawer(R.id.offline_songs);
        // The list holds its two fixed entries followed by one entry per album, not per song:
        // three songs give two album names.
        assertEquals(asList("Songs on Phone", "All Songs", "Kayal Nights", "Monsoon Letters"),
                texts(app.activity.findViewById(R.id.scroll_mySongs)));

        ((EditText) app.activity.findViewById(R.id.filter_mysongs)).setText("monsoon");
        // The filter takes effect later, so until() keeps pumping the looper, for up to 15
        // seconds, until the other album has gone; the lowercase query is expected to keep
        // "Monsoon Letters".
        app.until(() -> !texts(app.activity.findViewById(R.id.scroll_mySongs)).contains("Kayal Nights"));
        assertEquals(asList("Songs on Phone", "All Songs", "Monsoon Letters"),
                texts(app.activity.findViewById(R.id.scroll_mySongs)));

        app.click("Monsoon Letters");
        assertEquals("Monsoon Letters", ((TextView) app.activity.findViewById(R.id.mysongs_album_name)).getText().toString());
        assertEquals("2 Offline Songs", ((TextView) app.activity.findViewById(R.id.mysongs_album_no_of_songs)).getText().toString());
        // Each row shows its title and then its artist, so the first four texts cover two rows;
        // subList ignores anything after them.
        assertEquals(asList("Mazha Nilavu", "Arun Vale", "Nilavu Raavu", "Arun Vale"),
                texts(app.activity.findViewById(R.id.mysongList)).subList(0, 4));

        // Deleting a song from my songs drops its row here and from the "all songs" list.
        app.songMenu(R.id.mysongList, "Nilavu Raavu", R.id.delete_song);
        assertEquals(asList("Mazha Nilavu"), titles(app));

        // Reopening from the drawer checks that the deletion also reached All Songs: 5002 is gone,
        // while 5004 from the other album remains.
        app.drawer(R.id.offline_songs);
        app.click("All Songs");
        assertEquals(asList("Mazha Nilavu", "Nilavu Thira"), titles(app));

        // Play all makes the queue these songs in this order and plays the first.
        app.activity.findViewById(R.id.playall_album_my).performClick();
        app.idle();
        List<String> queue = new ArrayList<>();
        // The default playlist's entries are read as the queue, in their stored order.
        for (PlaylistSong ps : MediaLibrary.getDefaultPlaylistEntries()) queue.add(ps.song.title);
        assertEquals(asList("Mazha Nilavu", "Nilavu Thira"), queue);
        assertEquals("Mazha Nilavu", MusicPlayerService.getCurrentSong().title);
    }

    @Test
    public void aSongWithoutAlbumIsListedAndARecycledRowShowsItsOwnSong() throws Exception {
        LibraryTesting app = new LibraryTesting();
        downloaded(5001, "Mazha Nilavu", "201", "Monsoon Letters");
        Song loose = downloaded(5004, "Nilavu Thira", "202", "Kayal Nights");
        // Clearing the album and saving again leaves 5004 without an album, so its row's second
        // line is expected to show the artist instead.
        loose.album = null;
        loose.save();
        app.start();
        app.drawer(R.id.offline_songs);
        app.click("All Songs");
        assertEquals(asList("Mazha Nilavu", "Nilavu Thira"), titles(app));
        assertEquals(asList("Mazha Nilavu", "Monsoon Letters", "Nilavu Thira", "Arun Vale"),
                texts(app.activity.findViewById(R.id.mysongList)));

        // The playing song's row is blue; the same row bound again for the other song is not.
        app.row(R.id.mysongList, "Mazha Nilavu").findViewById(R.id.btnplay).performClick();
        app.idle();
        View row = app.row(R.id.mysongList, "Nilavu Thira");
        // Binding this row to position 0 mimics recycling: the same view now holds the playing
        // song, so its title must turn blue; binding it back to position 1 must restore the dark
        // colour, not keep the blue.
        app.rebind(R.id.mysongList, row, 0);
        assertEquals(ContextCompat.getColor(app.activity, R.color.blue), LibraryTesting.titleColor(row));
        app.rebind(R.id.mysongList, row, 1);
        assertEquals(ContextCompat.getColor(app.activity, R.color.text_dark), LibraryTesting.titleColor(row));

        // Sharing it names the artist where the album would stand.
        app.songMenu(R.id.mysongList, "Nilavu Thira", R.id.share);
        // The started activity's intent carries the actual share intent under EXTRA_INTENT, as a
        // chooser does, so it is unwrapped before its text is read.
        android.content.Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("\"Nilavu Thira\" from \"Arun Vale\""));
    }

    /**
     * Reads only the firstLine title of each laid-out child, so it lists the rows currently
     * attached to the RecyclerView, not every adapter item.
     */
    static List<String> titles(LibraryTesting app) {
        android.support.v7.widget.RecyclerView list = app.activity.findViewById(R.id.mysongList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        return out;
    }
}
