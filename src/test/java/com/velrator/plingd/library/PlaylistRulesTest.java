/*
 * Tests queue and playlist rules directly through MediaLibrary and the ActiveAndroid model
 * classes, with no screen. setUp stores four downloaded songs, three in album 201 and one in 202,
 * and takes the default playlist as the queue. Entries are compared by title through the titles
 * helper, and PlaylistSong rows are counted with Select queries on the playlist column.
 */
package com.velrator.plingd.library;

import static com.velrator.plingd.library.LibraryTesting.downloaded;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The queue and playlist rules of MediaLibrary and Playlist, on the app's data layer. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    Song a, b, c, d;
    Playlist queue;

    @Before
    public void setUp() {
        // currentPlaylist is static, so it is cleared to keep a playlist from an earlier test from
        // carrying over.
        AppSettings.currentPlaylist = null;
        a = downloaded(5001, "A", "201", "Monsoon Letters");
        b = downloaded(5002, "B", "201", "Monsoon Letters");
        c = downloaded(5003, "C", "201", "Monsoon Letters");
        d = downloaded(5004, "D", "202", "Kayal Nights");
        queue = MediaLibrary.getDefaultPlaylist();
    }

    /**
     * Maps entries to song titles in list order, for comparison with asList.
     */
    static List<String> titles(List<PlaylistSong> entries) {
        List<String> out = new ArrayList<>();
        for (PlaylistSong ps : entries) out.add(ps.song.title);
        return out;
    }

    @Test
    public void songsGoAfterTheCurrentEntryOrAtTheEndAndNextFollowsTheOrder() {
        // Appending to an empty queue makes the first appended song, A, current.
        MediaLibrary.appendSongsToPlaylist(asList(a, b));
        assertEquals("A", queue.getCurrentEntry().song.title);
        // With both flags false, C goes right after the current entry A, giving A, C, B. With the
        // second flag true, D goes to the end instead.
        MediaLibrary.addSongToCurrentPlaylist(c, false, false);
        assertEquals(asList("A", "C", "B"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        MediaLibrary.addSongToCurrentPlaylist(d, true, false);
        assertEquals(asList("A", "C", "B", "D"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        // A song already queued moves rather than repeating; "play now" makes it the one current entry.
        MediaLibrary.addSongToCurrentPlaylist(b, false, true);
        // B moves from third place to just after A, and the queue keeps four entries.
        assertEquals(asList("A", "B", "C", "D"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        assertEquals("B", queue.getCurrentEntry().song.title);
        // After play now, exactly one row of the queue carries cur = 1.
        assertEquals(1, new Select().from(PlaylistSong.class).where("playlist = ? and cur = 1", queue.getId()).execute().size());

        PlaylistSong current = queue.getCurrentEntry();
        // Next after B is C. At the last entry, D, the string argument decides: "0" gives null and
        // "1" wraps around to A.
        assertEquals("C", MediaLibrary.getNextPlaylistSong(current, "0", true).song.title);
        PlaylistSong last = MediaLibrary.getDefaultPlaylistEntries().get(3);
        assertNull(MediaLibrary.getNextPlaylistSong(last, "0", true));
        assertEquals("A", MediaLibrary.getNextPlaylistSong(last, "1", true).song.title);
        // Previous from the first entry wraps to the last one, D.
        assertEquals("D", MediaLibrary.getPreviousPlaylistSong(MediaLibrary.getDefaultPlaylistEntries().get(0), true).song.title);
    }

    @Test
    public void aPlaylistKeepsTheOrderSongsWereAddedInAndIsCopiedAfterTheQueue() {
        Playlist mix = new Playlist();
        mix.name = "mix";
        mix.save();
        // Adding a a second time moves it to the end rather than repeating it, so mix holds B, C,
        // A in three rows.
        for (Song s : asList(a, b, c, a)) MediaLibrary.moveSongToPlaylistEnd(mix, s);
        MediaLibrary.appendSongsToPlaylist(asList(d));

        // Copying appends mix's order after the existing entry D, and D stays current.
        MediaLibrary.copyPlaylistSongs(MediaLibrary.findPlaylistByName("mix"));
        assertEquals(asList("D", "B", "C", "A"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        assertEquals("D", queue.getCurrentEntry().song.title);
        assertEquals(3, new Select().from(PlaylistSong.class).where("playlist = ?", mix.getId()).execute().size());
        // The queue is not listed among the user playlists; only mix is.
        assertEquals(asList(mix), MediaLibrary.getUserPlaylists());
    }

    @Test
    public void removingLeavesOtherPlaylistsAndADeletedSongLeavesEveryList() {
        Playlist mix = new Playlist();
        mix.name = "mix";
        mix.save();
        MediaLibrary.moveSongToPlaylistEnd(mix, a);
        MediaLibrary.moveSongToPlaylistEnd(mix, b);
        MediaLibrary.appendSongsToPlaylist(asList(a, b, c));

        // Removing a from the queue leaves mix's two rows untouched.
        MediaLibrary.removeFromPlaylist(queue, a);
        assertEquals(asList("B", "C"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        assertEquals(2, new Select().from(PlaylistSong.class).where("playlist = ?", mix.getId()).execute().size());

        // Deleting the Song itself removes its entries from the queue and from mix alike.
        b.delete();
        assertEquals(asList("C"), titles(MediaLibrary.getDefaultPlaylistEntries()));
        assertEquals(asList("A"), titles(new Select().from(PlaylistSong.class).where("playlist = ?", mix.getId()).<PlaylistSong>execute()));
        // The album lookup still returns two downloaded songs, a and c, once b is gone.
        assertEquals(2, MediaLibrary.getDownloadedSongs(MediaLibrary.findAlbum(201, "A")).size());
    }
}
