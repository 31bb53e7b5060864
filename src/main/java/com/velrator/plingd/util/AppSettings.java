package com.velrator.plingd.util;

import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.service.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state in static fields; every value returns to its default when the process
 * restarts.
 */
public class AppSettings {

    /*
    CONSTANTS
     */

    // List of available regions

    public static final String[] regions = { "global" };

    public static String locationDeniedKey  = "LOC_REQ_DENIED";

    /*
    VARIABLES
     */

    public static String artDir = null;

    // -1 until a sync has happened

    public static long lastSyncTime = -1;

    /**
     * updatePromptShown and notificationsEnabled default to false; screenWidth and screenHeight
     * default to 0.
     */
    public static boolean updatePromptShown;

    public static double latitude  = 0;
    public static double longitude = 0;

    public static Playlist currentPlaylist;

    // Ids of the playlist entries played under shuffle (kept in memory only)

    public static List<String> playHistory = new ArrayList<>();

    public static int screenWidth;
    public static int screenHeight;

    public static boolean notificationsEnabled;

    /**
     * The song now playing, as MusicPlayerService.getCurrentSong() gives it (null when there is
     * none). Keeps no copy of its own: every call asks the service.
     */
    public static class CurrentSongHolder {

        public final Song currentSong;

        private CurrentSongHolder(Song currentSong) {
            this.currentSong = currentSong;
        }

        /**
         * A holder with the current song of this moment.
         */
        public static CurrentSongHolder getInstance() {
            return new CurrentSongHolder(MusicPlayerService.getCurrentSong());
        }

        public static Song get() {
            return MusicPlayerService.getCurrentSong();
        }

        public static Song getSong() {
            return MusicPlayerService.getCurrentSong();
        }
    }
}
