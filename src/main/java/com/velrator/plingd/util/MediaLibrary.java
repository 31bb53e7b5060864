/*
 * Static helpers that keep a local ActiveAndroid SQLite store in step with songs, albums, offers
 * and playlists coming from the server, the device and the UI. Incoming media items become Song
 * rows linked to Album rows through AlbumSong rows. Each song's IsDownloaded column doubles as a
 * download and delete queue. Playlist position is kept in the odr column of PlaylistSong rows, and
 * insertions shift the following rows to open a gap. Shared state lives in static AppSettings
 * fields such as currentPlaylist and playHistory, so getDefaultPlaylist must have set
 * currentPlaylist before the insertion helpers run.
 */
package com.velrator.plingd.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.ArtistInfo;
import com.velrator.plingd.model.DeviceSong;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.model.Offer;
import com.velrator.plingd.model.StoreItem;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.AlbumSong;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MediaLibrary {
    /**
     * Upserts the Song row for a media item and makes sure it is linked to the given album. An
     * existing song is rewritten only when a tracked field differs, so repeated syncs of the same
     * item cost one lookup and no write.
     */
    public static Song syncSong(MediaItem mediaItem, Album album, Context context) {
        boolean changed = false;
        Song song = new Select().from(Song.class).where("ExternalId = ?", new Object[]{mediaItem.getId()}).executeSingle();
        // The passed album is reused only when it is a type "A" album whose external id matches
        // the item's album id. Otherwise the item's own album is looked up or created, so a song
        // synced from a collection still gets its real album.
        Album songAlbum = "A".equals(album.albumType) && String.valueOf(album.externalId).equals(mediaItem.getAlbumId()) ? album : saveAlbumFromSong(mediaItem, context);
        if (song == null) {
            Song newSong = new Song();
            newSong.externalId = mediaItem.getId();
            newSong.artist = mediaItem.getArtist();
            newSong.title = mediaItem.getTitle();
            newSong.album = songAlbum;
            newSong.rqKey = mediaItem.getKey();
            Gson gson = new GsonBuilder().create();
            newSong.checksums = gson.toJson(mediaItem.getCksum());
            newSong.lengths = gson.toJson(mediaItem.getLen());
            newSong.setKey(mediaItem.getSkey());
            newSong.lyrics = mediaItem.getLyrics();
            // explicitFlag takes the parsed getExpiry value. A non-numeric string throws
            // NumberFormatException before anything is saved.
            newSong.explicitFlag = Integer.parseInt(mediaItem.getExpiry());
            // The song must be saved before the AlbumSong rows below, because they reference its
            // row id.
            newSong.save();
            AlbumSong albumSong = new AlbumSong();
            albumSong.album = album;
            albumSong.song = newSong;
            albumSong.save();
            if (album.getId() != songAlbum.getId()) {
                // The song's own album gets a second link, saved with active -1, next to the
                // active link to the album it was synced through.
                albumSong = new AlbumSong();
                albumSong.album = songAlbum;
                albumSong.song = newSong;
                albumSong.active = -1;
                albumSong.save();
                song = newSong;
            } else {
                // This marks every AlbumSong row of the album active, not only this song's link.
                SQLiteUtils.execSql("update AlbumSong set isActive = 1 where album = " + songAlbum.getId());
                song = newSong;
            }
        } else {
            // A song synced through a new album or collection gains one more link here. An
            // existing link is never duplicated.
            if (new Select().from(AlbumSong.class).where("song = ? and album = ?", new Object[]{song.getId(), album.getId()}).executeSingle() == null) {
                AlbumSong albumSong = new AlbumSong();
                albumSong.album = album;
                albumSong.song = song;
                albumSong.save();
            }
            // Uses equals on the ids, so this is a value comparison of the two album row ids.
            if (album.getId().equals(songAlbum.getId())) {
                SQLiteUtils.execSql("update AlbumSong set isActive = 1 where album = " + songAlbum.getId());
            }
            // Each check below sets changed only on a real difference, and the single save at the
            // end writes them all together.
            if (song.rqKey == null || !song.rqKey.equals(mediaItem.getKey())) {
                song.rqKey = mediaItem.getKey();
                changed = true;
            }
            if (song.getKey() == null || !song.getKey().equals(mediaItem.getSkey())) {
                song.setKey(mediaItem.getSkey());
                changed = true;
            }
            // A null lyrics value from the server never clears stored lyrics.
            if (!(mediaItem.getLyrics() == null || mediaItem.getLyrics().equals(song.lyrics))) {
                song.lyrics = mediaItem.getLyrics();
                changed = true;
            }
            // explicitFlag only ever rises: stored 10 with incoming 8 keeps 10, while incoming 12
            // replaces it.
            if (Integer.parseInt(mediaItem.getExpiry()) > song.explicitFlag) {
                song.explicitFlag = Integer.parseInt(mediaItem.getExpiry());
                changed = true;
            }
            Gson gson = new GsonBuilder().create();
            String cksumJson = gson.toJson(mediaItem.getCksum());
            String lenJson = gson.toJson(mediaItem.getLen());
            // Checksums and lengths are compared as their Gson JSON text, so any difference in the
            // serialized form counts as a change.
            if (cksumJson != null && !cksumJson.equals(song.checksums)) {
                song.checksums = cksumJson;
                changed = true;
            }
            if (lenJson != null && !lenJson.equals(song.lengths)) {
                song.lengths = lenJson;
                changed = true;
            }
            if (changed) {
                song.save();
            }
        }
        return song;
    }


    /**
     * Builds an AlbumItem from the album fields carried by the media item and saves it as a type
     * "A" album first. When the album id is in plain decimal form, the album check in syncSong
     * then matches, and saveAlbumFromSong does no second lookup.
     */
    public static Song syncSongAndAlbum(MediaItem mediaItem, Context context) {
        AlbumItem newAlbum = new AlbumItem();
        newAlbum.setId(mediaItem.getAlbumId());
        newAlbum.setName(mediaItem.getAlbumName());
        newAlbum.setArtS(mediaItem.getArtS());
        newAlbum.setArtB(mediaItem.getArtB());
        return syncSong(mediaItem, saveAlbum(newAlbum, context), context);
    }

    /**
     * Queues a song for download in one transaction. Rows at 2 become -3 and every other state
     * becomes -2. Both values are picked up by getPendingDeletes and hasPendingDeletes
     * (IsDownloaded <= -2).
     */
    public static void resetDownloadState(Song song) {
        ActiveAndroid.beginTransaction();
        SQLiteUtils.execSql(" Update song set IsDownloaded = ? where ExternalId = ? and IsDownloaded <> 2",
                new Object[]{-2, song.externalId});
        // The order matters: the first update leaves rows at 2 alone, so this one still finds
        // them. Run the other way round, the -3 rows would be matched by the <> 2 update and
        // turned into -2.
        SQLiteUtils.execSql(" Update song set IsDownloaded = ? where ExternalId = ? and IsDownloaded = 2",
                new Object[]{-3, song.externalId});
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    public static List<Song> getPendingDownloads() {
        // The queue: the -2 and -3 rows set by resetDownloadState.
        return new Select().from(Song.class)
                .where("IsDownloaded = ? or IsDownloaded = ?", new Object[]{-2, -3})
                .orderBy("Id ASC").execute();
    }

    /**
     * Matches -2, -3 and any lower state, oldest row first.
     */
    public static List<Song> getPendingDeletes() {
        return new Select().from(Song.class).where("IsDownloaded <= ?", new Object[]{-2})
                .orderBy("Id ASC").execute();
    }

    /**
     * A count(*) query always returns one row, so moveToFirst and getInt(0) need no empty check.
     */
    public static boolean hasPendingDeletes() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("Select count(*) from Song where IsDownloaded <= -2", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Clears the download state and file of one song and returns true whenever the song row
     * exists, false if none matches. The result reports that a removal was attempted, not the
     * outcome of File.delete.
     */
    public static boolean deleteSongFile(long externalId, boolean ignored, Context context) {
        boolean deleted = false;
        Song song = new Select().from(Song.class).where(" ExternalId = ?", new Object[]{Long.valueOf(externalId)}).executeSingle();
        if (song != null) {
            song.downloaded = 0;
            // A stored, non-blank path wins. Only when there is none is the hidden file named "."
            // plus the external id in the download directory removed instead.
            if (song.path != null && song.path.trim().length() > 0) {
                File file = new File(song.path);
                if (file.exists()) {
                    file.delete();
                }
                deleted = true;
            }
            if (!deleted) {
                File hiddenFile = new File(getDownloadDir(context) + "/." + song.externalId);
                if (hiddenFile.exists()) {
                    hiddenFile.delete();
                }
                deleted = true;
            }
            // Path and state are saved even if the file could not be removed, so the row no longer
            // points at any file.
            song.path = "";
            song.save();
        }
        return deleted;
    }

    /**
     * Returns whatever AppSettings.currentPlaylist already holds, which need not be the row named
     * "default". Only when that field is null is the "default" row looked up, created if missing,
     * and cached there for later calls.
     */
    public static Playlist getDefaultPlaylist() {
        if (AppSettings.currentPlaylist != null) {
            return AppSettings.currentPlaylist;
        }
        Playlist playlist = new Select().from(Playlist.class).where("name =?", new Object[]{"default"}).executeSingle();
        if (playlist == null) {
            playlist = new Playlist();
            playlist.name = "default";
            playlist.save();
        }
        AppSettings.currentPlaylist = playlist;
        return playlist;
    }

    /**
     * Chooses the "downloads" folder under the app's external files area. Any exception, including
     * a null directory from getExternalFilesDir, is swallowed, and the empty starting path is
     * returned.
     */
    public static String getDownloadDir(Context context) {
        String absolutePath = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // 0x40000: the app is installed on external storage
            if ((packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                if (isExternalStorageMounted()) {
                    if (Build.VERSION.SDK_INT > 18) {
                        File[] externalFilesDirs = context.getExternalFilesDirs("downloads");
                        // When the app is installed on external storage and the device reports two
                        // or more external file dirs, the second one is used. Otherwise it falls
                        // back to the primary external dir.
                        absolutePath = externalFilesDirs.length >= 2 ? externalFilesDirs[1].getAbsolutePath()
                                : context.getExternalFilesDir("downloads").getAbsolutePath();
                    } else {
                        absolutePath = context.getExternalFilesDir("downloads").getAbsolutePath();
                    }
                } else {
                    absolutePath = context.getExternalFilesDir("downloads").getAbsolutePath();
                }
            } else {
                absolutePath = context.getExternalFilesDir("downloads").getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return absolutePath;
    }

    /**
     * Resolves the album art folder and also stores it in AppSettings.artDir. It uses external
     * files above API 18 when storage is mounted, and the private app dir "art" otherwise. On an
     * exception the cached field is left untouched and the empty path is returned.
     */
    public static String getArtDir(Context context) {
        String absolutePath = "";
        try {
            if (isExternalStorageMounted()) {
                absolutePath = Build.VERSION.SDK_INT > 18 ? context.getExternalFilesDir("art").getAbsolutePath() : context.getDir("art", Context.MODE_PRIVATE).getAbsolutePath();
            } else {
                absolutePath = context.getDir("art", Context.MODE_PRIVATE).getAbsolutePath();
            }
            AppSettings.artDir = absolutePath;
        } catch (Exception e) {
        }
        return absolutePath;
    }

    /**
     * Picks the entry that follows the given one under a play mode. Mode "1" wraps to the first
     * entry, "0" wraps only when stopAtEnd is false, and "3" draws a random entry. A null entry or
     * any other mode gives null.
     */
    public static PlaylistSong getNextPlaylistSong(PlaylistSong playlistSong, String playMode, boolean stopAtEnd) {
        PlaylistSong nextSong = null;
        if (playlistSong != null) {
            if (playMode.equals("1")) {
                // The next entry is the lowest odr above the current one in the same playlist, so
                // with orders 2, 5 and 9, current 5 gives 9 and current 9 falls through to the
                // wrap query.
                nextSong = new Select().from(PlaylistSong.class).where("playlist = ? and odr > ? and Id <> ?", new Object[]{playlistSong.playlist.getId(), Integer.valueOf(playlistSong.order), playlistSong.getId()}).orderBy("odr asc").executeSingle();
                if (nextSong == null) {
                    nextSong = new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{playlistSong.playlist.getId()}).orderBy("odr asc").executeSingle();
                }
            } else if (playMode.equals("0")) {
                // Same lookup as mode "1". With stopAtEnd true the last entry yields null, which
                // ends playback of the list.
                nextSong = new Select().from(PlaylistSong.class).where("playlist = ? and odr > ? and Id <> ?", new Object[]{playlistSong.playlist.getId(), Integer.valueOf(playlistSong.order), playlistSong.getId()}).orderBy("odr asc").executeSingle();
                if (nextSong == null && !stopAtEnd) {
                    nextSong = new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{playlistSong.playlist.getId()}).orderBy("odr asc").executeSingle();
                }
            } else if (playMode.equals("3")) {
                // random entry, skipping the ids collected in playHistory
                nextSong = AppSettings.playHistory.size() > 0 ? SQLiteUtils.rawQuerySingle(PlaylistSong.class, "Select * from PlayListSong where playlist = " + String.valueOf(playlistSong.playlist.getId()) + " AND Id NOT IN (" + buildPlaceholders(AppSettings.playHistory.size()) + ") ORDER BY RANDOM() LIMIT 1 ", AppSettings.playHistory.toArray(new String[AppSettings.playHistory.size()])) : null;
                // buildPlaceholders throws for zero, so the query above runs only when
                // playHistory holds ids. When every other entry has already been excluded, a
                // random entry other than the current one is picked and the list starts over. A
                // one-entry playlist gives null here.
                if (nextSong == null) {
                    nextSong = SQLiteUtils.rawQuerySingle(PlaylistSong.class, "Select * from PlayListSong where playlist = " + String.valueOf(playlistSong.playlist.getId()) + " AND Id <> " + String.valueOf(playlistSong.getId()) + " ORDER BY RANDOM() LIMIT 1", null);
                    AppSettings.playHistory = new ArrayList<>();
                }
            }
        }
        return nextSong;
    }

    /**
     * Returns the entry with the highest odr below the given one in its playlist. When there is
     * none, it wraps to the entry with the highest odr, so stepping back from the first entry
     * lands on the last.
     */
    public static PlaylistSong getPreviousPlaylistSong(PlaylistSong playlistSong, boolean ignored) {
        PlaylistSong previous = new Select().from(PlaylistSong.class).where("playlist = ? and odr < ?", new Object[]{playlistSong.playlist.getId(), Integer.valueOf(playlistSong.order)}).orderBy("odr desc").executeSingle();
        if (previous != null && previous.getId().equals(playlistSong.getId())) {
            previous = new Select().from(PlaylistSong.class).where("playlist = ? and Id < ?", new Object[]{playlistSong.playlist.getId(), playlistSong.getId()}).orderBy("odr desc").executeSingle();
        }
        if (previous == null) {
            return new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{playlistSong.playlist.getId()}).orderBy("odr desc").executeSingle();
        }
        return previous;
    }

    /**
     * Returns false and leaves the playlist untouched when there is no entry to make current.
     */
    public static boolean setCurrentSong(Playlist playlist, PlaylistSong playlistSong) {
        if (playlistSong == null) {
            return false;
        }
        playlist.setCurrentEntry(playlistSong);
        return true;
    }

    /**
     * Finds or creates the type "A" album for a server album item. Art goes to the album's cache
     * path in the background through Picasso.
     */
    public static Album saveAlbum(AlbumItem albumInfo, Context context) {
        boolean changed = false;
        // Rows are keyed by external id together with album type, so the same number can exist
        // once as "A", "S" and "AR" without clashing.
        Album album = new Select().from(Album.class).where("ExternalId = ? and albumtype = ?", new Object[]{albumInfo.getId(), "A"}).executeSingle();
        if (album == null) {
            album = new Album();
            // Long.parseLong throws for a non-numeric id before any row is written.
            album.externalId = Long.parseLong(albumInfo.getId());
            album.name = albumInfo.getName();
            album.artUrl = albumInfo.getArtS();
            album.albumType = "A";
            album.save();
            // The row is saved before the art request so that the album is stored even if the art
            // download fails.
            Picasso.with(context).load(albumInfo.getArtS()).into(new SaveToFileTarget(album.getCachePath()));
        } else {
            // A null name from the server never clears the stored one.
            if (albumInfo.getName() != null && !albumInfo.getName().equals(album.name)) {
                album.name = albumInfo.getName();
                changed = true;
            }
            // With no new art URL, or the same one, art is fetched again only when the cached file
            // is missing. A different URL is stored and always downloaded.
            if (albumInfo.getArtS() == null || albumInfo.getArtS().equals(album.artUrl)) {
                if (album.artUrl != null && !new File(album.getCachePath()).exists()) {
                    Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                }
            } else {
                album.artUrl = albumInfo.getArtS();
                Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                changed = true;
            }
            // Only name or art URL changes cause a write. A missing cache file alone triggers a
            // download but no save.
            if (changed) {
                album.save();
            }
        }
        return album;
    }

    /**
     * Same find-or-create logic as saveAlbum, with the type "A" album fields read directly from a
     * media item. syncSong calls this when the passed album does not match the item's album.
     */
    public static Album saveAlbumFromSong(MediaItem mediaItem, Context context) {
        boolean changed = false;
        Album album = new Select().from(Album.class).where("ExternalId = ? and albumtype = ?", new Object[]{mediaItem.getAlbumId(), "A"}).executeSingle();
        if (album == null) {
            album = new Album();
            album.externalId = Long.parseLong(mediaItem.getAlbumId());
            album.name = mediaItem.getAlbumName();
            album.artUrl = mediaItem.getArtS();
            album.albumType = "A";
            album.save();
            Picasso.with(context).load(mediaItem.getArtS()).into(new SaveToFileTarget(album.getCachePath()));
        } else {
            if (mediaItem.getAlbumName() != null && !mediaItem.getAlbumName().equals(album.name)) {
                album.name = mediaItem.getAlbumName();
                changed = true;
            }
            if (mediaItem.getArtS() == null || mediaItem.getArtS().equals(album.artUrl)) {
                if (album.artUrl != null && !new File(album.getCachePath()).exists()) {
                    Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                }
            } else {
                album.artUrl = mediaItem.getArtS();
                Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                changed = true;
            }
            if (changed) {
                album.save();
            }
        }
        return album;
    }

    /**
     * Same logic as saveAlbum for type "S" rows built from a store item, with the description as
     * name and the small art as art URL. The id comes from getCid, not from a string.
     */
    public static Album saveAlbumFromCollection(StoreItem storeItem, Context context) {
        boolean changed = false;
        Album album = new Select().from(Album.class).where("ExternalId = ? and albumtype = ?", new Object[]{storeItem.getCid(), "S"}).executeSingle();
        if (album == null) {
            album = new Album();
            album.externalId = storeItem.getCid().longValue();
            album.name = storeItem.getDesc();
            album.artUrl = storeItem.getArtsm();
            album.albumType = "S";
            album.save();
            Picasso.with(context).load(storeItem.getArtsm()).into(new SaveToFileTarget(album.getCachePath()));
        } else {
            if (storeItem.getDesc() != null && !storeItem.getDesc().equals(album.name)) {
                album.name = storeItem.getDesc();
                changed = true;
            }
            if (storeItem.getArtsm() == null || storeItem.getArtsm().equals(album.artUrl)) {
                if (album.artUrl != null && !new File(album.getCachePath()).exists()) {
                    Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                }
            } else {
                album.artUrl = storeItem.getArtsm();
                Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                changed = true;
            }
            if (changed) {
                album.save();
            }
        }
        return album;
    }

    /**
     * Same logic as saveAlbum for type "AR" rows built from artist info.
     */
    public static Album saveArtistAlbum(ArtistInfo artistInfo, Context context) {
        boolean changed = false;
        Album album = new Select().from(Album.class).where("ExternalId = ? and albumtype = ?", new Object[]{artistInfo.getId(), "AR"}).executeSingle();
        if (album == null) {
            album = new Album();
            album.externalId = Long.parseLong(artistInfo.getId());
            album.name = artistInfo.getName();
            album.artUrl = artistInfo.getArtS();
            album.albumType = "AR";
            album.save();
            Picasso.with(context).load(artistInfo.getArtS()).into(new SaveToFileTarget(album.getCachePath()));
        } else {
            if (artistInfo.getName() != null && !artistInfo.getName().equals(album.name)) {
                album.name = artistInfo.getName();
                changed = true;
            }
            if (artistInfo.getArtS() == null || artistInfo.getArtS().equals(album.artUrl)) {
                if (album.artUrl != null && !new File(album.getCachePath()).exists()) {
                    Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                }
            } else {
                album.artUrl = artistInfo.getArtS();
                Picasso.with(context).load(album.artUrl).into(new SaveToFileTarget(album.getCachePath()));
                changed = true;
            }
            if (changed) {
                album.save();
            }
        }
        return album;
    }

    /**
     * If the playlist holds the given entry's song more than once, as the caller reports through
     * count, it deletes the given entry and returns the first entry (lowest Id) with the same song
     * external id. That returned entry can be the deleted one itself when it has the lowest Id.
     * With count 1 or less, or no match, it returns null and deletes nothing.
     */
    public static PlaylistSong removeDuplicatePlaylistSong(Playlist playlist, int count, PlaylistSong playlistSong) {
        Boolean found = Boolean.valueOf(false);
        for (PlaylistSong entry : new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{playlist.getId()}).orderBy("Id asc").<PlaylistSong>execute()) {
            if (!found.booleanValue() && entry.song.externalId == playlistSong.song.externalId && count > 1) {
                playlistSong.delete();
                return entry;
            }
        }
        return null;
    }

    /**
     * Counts how many entries of the playlist point at a song with the same external id, which
     * removeDuplicatePlaylistSong takes as its count.
     */
    public static int countSongInPlaylist(Playlist playlist, Song song) {
        int i = 0;
        Iterator it = new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{playlist.getId()}).orderBy("Id asc").execute().iterator();
        while (true) {
            if (!it.hasNext()) {
                return i;
            }
            i = ((PlaylistSong) it.next()).song.externalId == song.externalId ? i + 1 : i;
        }
    }

    /**
     * Reads AppSettings.currentPlaylist directly, so it needs getDefaultPlaylist or another setter
     * to have filled that field first.
     */
    public static List<PlaylistSong> getDefaultPlaylistEntries() {
        return new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{AppSettings.currentPlaylist.getId()}).orderBy("odr asc").execute();
    }

    public static PlaylistSong getCurrentPlaylistSong() {
        return getDefaultPlaylist().getCurrentEntry();
    }

    /**
     * The album type is needed as well as the id, because the same external id can exist under
     * several types.
     */
    public static Album findAlbum(long externalId, String albumType) {
        return new Select().from(Album.class).where("ExternalId =? and albumtype =?", new Object[]{Long.valueOf(externalId), albumType}).executeSingle();
    }

    /**
     * Accepts states 1, 5 and 6. 5 is the state saveDeviceSong gives to songs read from the
     * device.
     */
    public static List<Song> getDownloadedSongs(Album album) {
        return SQLiteUtils.rawQuery(Song.class,
                "Select s.* from Song s inner join AlbumSong aas on aas.song = s.Id inner join Album a on a.Id = aas.album where (IsDownloaded = 1 or IsDownloaded = 5 or IsDownloaded = 6) and a.Id =? ",
                new String[]{String.valueOf(album.getId())});
    }

    /**
     * Deletes every entry of the song in that playlist, so it also clears duplicates.
     */
    public static void removeFromPlaylist(Playlist playlist, Song song) {
        SQLiteUtils.execSql("delete from PlayListSong where playlist = ? and song = ? ", new Long[]{playlist.getId(), song.getId()});
    }

    public static Song findSongByExternalId(Long externalId) {
        return new Select().from(Song.class).where("ExternalId = ?", new Object[]{externalId}).executeSingle();
    }

    /**
     * Only active links to state 1 songs count. Without distinct, an album appears once per
     * matching song.
     */
    public static List<Album> getDownloadedAlbums() {
        return SQLiteUtils.rawQuery(Album.class, "Select a.* from Album a inner join AlbumSong aas on aas.album  = a.Id and aas.isActive = 1 inner join Song s on s.Id = aas.song where s.IsDownloaded = 1 order by a.Id desc", null);
    }

    /**
     * Syncs the item and inserts it right after the current entry of the current playlist, making
     * it the current entry.
     */
    public static void queueSongFromApi(MediaItem mediaItem, Album album, Context context) {
        addSongToCurrentPlaylist(syncSong(mediaItem, album, context), false, true);
    }

    /**
     * Inserts the items right after the current entry, and the first one inserted becomes current.
     * Any exception is swallowed, and the transaction ends without the insertions.
     */
    public static void syncSongsToPlaylist(List<MediaItem> list, Album album, Context context) {
        int startOrder;
        int added;
        ActiveAndroid.beginTransaction();
        try {
            PlaylistSong currentEntry = AppSettings.currentPlaylist.getCurrentEntry();
            if (currentEntry != null) {
                startOrder = currentEntry.order;
            } else {
                startOrder = 0;
            }
            int size = list.size();
            // Every PlaylistSong row with odr above the current order, in any playlist, moves up
            // by the list size. With current order 4 and three items, rows 5 and 6 become 8 and 9,
            // and the new entries take 5, 6 and 7.
            for (PlaylistSong entry : new Select().from(PlaylistSong.class).where("odr >=?", new Object[]{Integer.valueOf(startOrder + 1)}).orderBy("odr asc").<PlaylistSong>execute()) {
                entry.order += size;
                entry.save();
            }
            Iterator<MediaItem> it = list.iterator();
            added = 0;
            while (it.hasNext()) {
                Song syncedSong = syncSong(it.next(), album, context);
                // Older entries of the same song are deleted first, so each song appears once in
                // the playlist, though this can leave gaps in odr elsewhere.
                removeFromPlaylist(AppSettings.currentPlaylist, syncedSong);
                PlaylistSong playlistSong = new PlaylistSong();
                playlistSong.playlist = AppSettings.currentPlaylist;
                playlistSong.song = syncedSong;
                added++;
                playlistSong.order = startOrder + added;
                playlistSong.save();
                // The first inserted item becomes current, so playback continues from the start of
                // the new batch.
                if (added == 1) {
                    AppSettings.currentPlaylist.setCurrentEntry(playlistSong);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Removes older entries of the song and appends a new one. Any exception is swallowed.
     */
    public static void addSongToPlaylist(Song song, Playlist playlist) {
        try {
            removeFromPlaylist(playlist, song);
            PlaylistSong playlistSong = new PlaylistSong();
            playlistSong.playlist = playlist;
            playlistSong.song = song;
            // The highest odr is read across all PlaylistSong rows without a playlist filter, and
            // the new entry takes that value plus one, or 1 when the table is empty.
            PlaylistSong last = new Select().from(PlaylistSong.class).orderBy("odr desc").executeSingle();
            playlistSong.order = (last != null ? last.order : 0) + 1;
            playlistSong.save();
            // Rows above the new order are shifted up by one. Since the new order is one past the
            // highest found, this query usually returns nothing.
            List<PlaylistSong> following = new Select().from(PlaylistSong.class).where("playlist = ? and odr >?", new Object[]{playlist, Integer.valueOf(playlistSong.order)}).orderBy("odr asc").execute();
            for (PlaylistSong entry : following) {
                entry.order++;
                entry.save();
            }
            // The playlist is told the position of the new entry after the rows are saved.
            playlist.insertAt(playlistSong.order);
        } catch (Exception e) {
        }
    }

    /**
     * Adds a song to the current playlist after removing its older entries. With atEnd it goes
     * after the highest odr in that playlist and returns early, so neither makeCurrent nor
     * insertAt applies. Otherwise it goes right after the current entry.
     */
    public static void addSongToCurrentPlaylist(Song song, boolean atEnd, boolean makeCurrent) {
        int currentOrder;
        removeFromPlaylist(AppSettings.currentPlaylist, song);
        PlaylistSong playlistSong = new PlaylistSong();
        playlistSong.playlist = AppSettings.currentPlaylist;
        playlistSong.song = song;
        PlaylistSong currentEntry = AppSettings.currentPlaylist.getCurrentEntry();
        if (atEnd) {
            PlaylistSong last = new Select().from(PlaylistSong.class).where("playlist = ?", new Object[]{AppSettings.currentPlaylist.getId()}).orderBy("odr desc").executeSingle();
            if (last != null) {
                playlistSong.order = last.order + 1;
            } else {
                // An empty playlist starts at order 1.
                playlistSong.order = 1;
            }
            playlistSong.save();
            return;
        }
        if (currentEntry != null) {
            currentOrder = AppSettings.currentPlaylist.getCurrentEntry().order;
        } else {
            currentOrder = 0;
        }
        // Opens one slot after the current entry by raising every row above it, in any playlist.
        // With current order 3, rows 4 and 5 become 5 and 6, and the song takes 4.
        for (PlaylistSong entry : new Select().from(PlaylistSong.class).where("odr >=?", new Object[]{Integer.valueOf(currentOrder + 1)}).orderBy("odr asc").<PlaylistSong>execute()) {
            entry.order++;
            entry.save();
        }
        // With no current entry, currentOrder is 0, so the song goes to order 1 ahead of all
        // shifted rows.
        playlistSong.order = currentOrder + 1;
        playlistSong.save();
        if (makeCurrent) {
            AppSettings.currentPlaylist.setCurrentEntry(playlistSong);
        }
        AppSettings.currentPlaylist.insertAt(playlistSong.order);
    }

    /**
     * Copies the songs of the given entries into the current playlist right after its current
     * entry, in list order, and makes the first copy current. It uses the same gap-then-fill
     * scheme as syncSongsToPlaylist but without a transaction.
     */
    public static void appendPlaylistEntries(List<PlaylistSong> list) {
        int startOrder;
        PlaylistSong currentEntry = AppSettings.currentPlaylist.getCurrentEntry();
        if (currentEntry != null) {
            startOrder = AppSettings.currentPlaylist.getCurrentEntry().order;
        } else {
            startOrder = 0;
        }
        int size = list.size();
        // The gap is opened for the full list size even when a song is already in the playlist,
        // whose old entry the loop deletes.
        for (PlaylistSong entry : new Select().from(PlaylistSong.class).where("odr >=?", new Object[]{Integer.valueOf(startOrder + 1)}).orderBy("odr asc").<PlaylistSong>execute()) {
            entry.order += size;
            entry.save();
        }
        int added = 0;
        for (PlaylistSong source : list) {
            // Only the song of each source entry is used. Its odr, playlist and current flag are
            // not copied.
            removeFromPlaylist(AppSettings.currentPlaylist, source.song);
            PlaylistSong playlistSong = new PlaylistSong();
            playlistSong.playlist = AppSettings.currentPlaylist;
            playlistSong.song = source.song;
            added++;
            playlistSong.order = startOrder + added;
            playlistSong.save();
            if (added == 1) {
                AppSettings.currentPlaylist.setCurrentEntry(playlistSong);
            }
        }
    }

    /**
     * Same gap-then-fill insertion as appendPlaylistEntries, taking Song objects directly. With an
     * empty list no rows move and the current entry stays the same.
     */
    public static void appendSongsToPlaylist(List<Song> list) {
        int startOrder;
        PlaylistSong currentEntry = AppSettings.currentPlaylist.getCurrentEntry();
        if (currentEntry != null) {
            startOrder = AppSettings.currentPlaylist.getCurrentEntry().order;
        } else {
            startOrder = 0;
        }
        int size = list.size();
        for (PlaylistSong entry : new Select().from(PlaylistSong.class).where("odr >=?", new Object[]{Integer.valueOf(startOrder + 1)}).orderBy("odr asc").<PlaylistSong>execute()) {
            entry.order += size;
            entry.save();
        }
        int added = 0;
        for (Song song : list) {
            removeFromPlaylist(AppSettings.currentPlaylist, song);
            PlaylistSong playlistSong = new PlaylistSong();
            playlistSong.playlist = AppSettings.currentPlaylist;
            playlistSong.song = song;
            added++;
            playlistSong.order = startOrder + added;
            playlistSong.save();
            if (added == 1) {
                AppSettings.currentPlaylist.setCurrentEntry(playlistSong);
            }
        }
    }

    /**
     * Every playlist except the one named "default", in creation order.
     */
    public static List<Playlist> getUserPlaylists() {
        return new Select().from(Playlist.class).where("name <> 'default'").orderBy("Id ASC").execute();
    }

    public static void addSongAndAlbumToPlaylist(Playlist playlist, Song song, Album album, Context context) {
        PlaylistSong playlistSong = new PlaylistSong();
        playlistSong.playlist = playlist;
        playlistSong.song = song;
        playlistSong.save();
        addSongToPlaylist(song, playlist);
    }

    /**
     * Removes every entry of the song in the playlist and inserts one new entry after the highest
     * remaining odr, or at 1 if none remain, with cur 0, all in one transaction.
     */
    public static void moveSongToPlaylistEnd(Playlist playlist, Song song) {
        ActiveAndroid.beginTransaction();
        SQLiteUtils.execSql("Delete from PlayListSong where song = " + song.getId() + " and playlist = " + playlist.getId());
        // This runs after the delete, so the removed entry's own odr does not count as the last.
        PlaylistSong last = new Select().from(PlaylistSong.class).where("playlist = ? ", new Object[]{playlist.getId()}).orderBy("odr desc").executeSingle();
        SQLiteUtils.execSql("Insert into PlayListSong (playlist,song,odr,cur) values (" + playlist.getId() + "," + song.getId() + "," + (last != null ? last.order + 1 : 1) + ",0)");
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1 s.
     */
    public static long currentTimeSeconds() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Stores the default display size in pixels in AppSettings for layout code elsewhere.
     */
    public static void measureScreenSize(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        AppSettings.screenWidth = point.x;
        AppSettings.screenHeight = point.y;
    }

    /**
     * Always reports true. The playlist row itself stays.
     */
    public static boolean clearPlaylistSongs(Playlist playlist) {
        SQLiteUtils.execSql("delete from PlayListSong where playlist = ?", new Object[]{playlist.getId()});
        return true;
    }

    /**
     * Appends copies of all entries of the given playlist to the playlist returned by
     * getDefaultPlaylist, in one transaction.
     */
    public static void copyPlaylistSongs(Playlist playlist) {
        ActiveAndroid.beginTransaction();
        PlaylistSong last = new Select().from(PlaylistSong.class).where("playlist = ? ", new Object[]{getDefaultPlaylist().getId()}).orderBy("odr desc").executeSingle();
        // Each copy keeps its source odr plus the target's highest odr plus one. With the target's
        // highest at 10 and source orders 1 and 2, the copies get 12 and 13. They are never marked
        // current.
        SQLiteUtils.execSql("insert into PlayListSong (playlist,song,cur,odr) select " + getDefaultPlaylist().getId() + ", ps1.song,0,ps1.odr+" + (last != null ? last.order + 1 : 1) + " from PlayListSong ps1 where ps1.playlist = " + playlist.getId());
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    public static Playlist findPlaylistByName(String name) {
        return new Select().from(Playlist.class).where("Name =?", new Object[]{name}).executeSingle();
    }

    /**
     * Shows a Snackbar for a message config and returns it, or null when the view is null or
     * anything inside throws, which is then logged.
     */
    public static Snackbar showMessageSnackbar(View view, MessageConfig messageConfig) {
        if (view == null) {
            return null;
        }
        try {
            int color = android.support.v4.content.ContextCompat.getColor(view.getContext(), R.color.blue);
            int snackbarLength = Snackbar.LENGTH_SHORT;
            // Sticky messages stay until dismissed, errors stay long, and all others stay short.
            if (messageConfig.isSticky) {
                snackbarLength = Snackbar.LENGTH_INDEFINITE;
            } else if (messageConfig.severity == MessageConfig.MessageType.Error) {
                snackbarLength = Snackbar.LENGTH_LONG;
                color = android.support.v4.content.ContextCompat.getColor(view.getContext(), R.color.blue);
            } else {
                color = android.support.v4.content.ContextCompat.getColor(view.getContext(), R.color.blue);
            }
            final Snackbar snackbar = Snackbar.make(view, messageConfig.messageId, snackbarLength);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(color);
            // The top position casts the Snackbar's layout params to FrameLayout.LayoutParams. If
            // that cast fails, the catch returns null and nothing is shown.
            if (messageConfig.position.equals(MessageConfig.Position.TOP)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                layoutParams.gravity = Gravity.TOP;
                snackbarView.setLayoutParams(layoutParams);
            }
            snackbar.setActionTextColor(Color.WHITE);
            // The listener keeps a reference to the final snackbar so that the action button can
            // close it.
            snackbar.setAction("Dismiss", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
            return snackbar;
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
            return null;
        }
    }

    public static HashMap<Long, Song> getSongsByExternalId() {
        // Queued songs and every other state up to 1, so finished songs (1) are in the map too.
        List<Song> pendingDownloads = new Select().from(Song.class).where("IsDownloaded <= ?", new Object[]{1}).orderBy("Id ASC").execute();
        HashMap<Long, Song> hashMap = new HashMap<>();
        // When two rows share an external id, the later row by Id replaces the earlier one in the
        // map.
        for (Song song : pendingDownloads) {
            hashMap.put(song.externalId, song);
        }
        return hashMap;
    }

    /**
     * Returns -1 when the offers preference flag is set. Otherwise it returns the stored offer
     * sync time, then the usage sync time, and -1 when neither is stored.
     */
    public static long getOfferSyncTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("PREF_OFFERS", false)) {
            return -1;
        }
        long offerSync = sharedPreferences.getLong("OFFERSYNC", -1);
        if (offerSync != -1) {
            return offerSync;
        }
        return sharedPreferences.getLong("USAGESYNC", -1);
    }

    /**
     * True only when a network is active and a test request completes. Any response counts,
     * whatever its status, while any exception gives false.
     */
    public static boolean checkInternetConnection(Context context) {
        try {
            if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null) {
                return false;
            }
            // The call is synchronous and blocks the calling thread until the request ends.
            new OkHttpClient().newCall(new Request.Builder().url("https://app-server.example/test.html").build()).execute();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Recursively detaches background drawable callbacks and removes child views so that the tree
     * can be freed.
     */
    public static void releaseViewTree(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                // AdapterView does not support removeAllViews and throws if it is called, so its
                // children are neither walked nor removed. Only its own background is detached.
                if (!(view instanceof AdapterView)) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        releaseViewTree(viewGroup.getChildAt(i));
                    }
                    viewGroup.removeAllViews();
                }
            }
        }
    }

    /**
     * Builds the "?" list for an SQL IN clause. count 3 gives "?,?,?", and a count below 1 throws.
     */
    static String buildPlaceholders(int count) {
        if (count < 1) {
            throw new RuntimeException("No placeholders");
        }
        // The capacity 2 * count - 1 is the exact length: for 3 that is 5 characters.
        StringBuilder sb = new StringBuilder((count * 2) - 1);
        sb.append("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Fetches the Song rows whose external id is in the item list, keyed by external id. Items
     * without a stored song are absent from the map, and a null list gives null.
     */
    public static HashMap<Long, Song> getSongsByIds(List<MediaItem> list) {
        if (list == null) {
            return null;
        }
        int size = list.size();
        StringBuilder sb = new StringBuilder();
        StringBuilder query = sb.append("Select s.* from Song s where s.ExternalId in (");
        // The first item is read without a size check, so an empty list throws here.
        query.append(list.get(0).getId());
        for (int i = 1; i < size; i++) {
            query.append("," + list.get(i).getId());
        }
        // append returns the same builder, so sb and query are one object and the closing
        // parenthesis ends the query. Ids 7 and 9 give "... in (7,9) ".
        sb.append(") ");
        List<Song> songs = SQLiteUtils.rawQuery(Song.class, query.toString(), null);
        HashMap<Long, Song> hashMap = new HashMap<>();
        for (Song song : songs) {
            hashMap.put(song.externalId, song);
        }
        return hashMap;
    }

    /**
     * Upserts the local copy of an offer by its id, with version -1 meaning the offer is
     * withdrawn. A new offer is inserted unless withdrawn, a changed version updates or deletes
     * the row, and the same version returns the stored row untouched.
     */
    public static OfferDn saveOffer(Offer offer, Boolean ready, Gson gson) {
        OfferDn offerDn = new Select().from(OfferDn.class).where("eid = ?", new Object[]{offer.getId()}).executeSingle();
        // A withdrawn offer that was never stored yields null without any write.
        if (offerDn == null && offer.getVersion() != -1) {
            offerDn = new OfferDn();
            offerDn.externalId = Integer.parseInt(offer.getId());
            offerDn.version = offer.getVersion();
            offerDn.imageUrl = offer.getImage();
            offerDn.name = offer.getName();
            offerDn.text = offer.getText();
            offerDn.audioUrl = offer.getAudio();
            offerDn.stamp = offer.getStamp();
            offerDn.stdInfo = offer.getStd();
            offerDn.startDate = offer.getStartDate();
            offerDn.endDate = offer.getEndDate();
            offerDn.aMax = offer.getMax();
            offerDn.vMax = offer.getVmax();
            offerDn.ready = ready;
            if (offer.getExtras() != null) {
                offerDn.extras = gson.toJson(offer.getExtras());
            }
            offerDn.save();
        } else if (offerDn != null && offer.getVersion() != offerDn.version) {
            if (offer.getVersion() != -1) {
                offerDn.externalId = Integer.valueOf(offer.getId()).intValue();
                offerDn.version = offer.getVersion();
                offerDn.imageUrl = offer.getImage();
                offerDn.name = offer.getName();
                offerDn.text = offer.getText();
                // The downloaded flag is cleared only when a non-null audio URL differs from the
                // stored one, so the new audio will be fetched again.
                if (!(offer.getAudio() == null || offer.getAudio().equals(offerDn.audioUrl))) {
                    offerDn.downloaded = false;
                }
                offerDn.audioUrl = offer.getAudio();
                offerDn.stamp = offer.getStamp();
                offerDn.stdInfo = offer.getStd();
                offerDn.startDate = offer.getStartDate();
                offerDn.endDate = offer.getEndDate();
                offerDn.aMax = offer.getMax();
                offerDn.vMax = offer.getVmax();
                offerDn.ready = ready;
                if (offer.getExtras() != null) {
                    offerDn.extras = gson.toJson(offer.getExtras());
                }
                offerDn.save();
            } else {
                // A withdrawn offer that was stored is deleted, and the caller gets null.
                offerDn.delete();
                return null;
            }
        }
        return offerDn;
    }

    /**
     * Only the id is set. All other fields keep their defaults.
     */
    public static AlbumItem newAlbumById(String id) {
        AlbumItem album2 = new AlbumItem();
        album2.setId(id);
        return album2;
    }

    /**
     * Below API 21 the regular launcher icon is used, and from API 21 on a greyscale drawable.
     */
    public static int getLauncherIcon() {
        return Build.VERSION.SDK_INT < 21 ? R.mipmap.ic_launcher : R.drawable.logo_greyscale;
    }

    /**
     * Stamps the audit with the current time in seconds and the last location held in AppSettings
     * before saving. Failures are logged and not rethrown.
     */
    public static void saveAudit(Audit audit) {
        try {
            audit.date = currentTimeSeconds();
            audit.latitude = AppSettings.latitude;
            audit.longitude = AppSettings.longitude;
            audit.save();
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    /**
     * Matches album names containing the text through LIKE, so % or _ typed by the user act as
     * wildcards. Only albums with an active link to a song in state 1 or 5 are returned, each
     * album once.
     */
    public static List<Album> searchAlbumsByName(String query) {
        return SQLiteUtils.rawQuery(Album.class,
                "Select distinct a.* from Album a inner join AlbumSong aas " +
                "on aas.album  = a.Id and aas.isActive = 1 " +
                "inner join Song s on s.Id = aas.song " +
                "where (s.IsDownloaded = 1 or s.IsDownloaded = 5) " +
                "and a.Name like ? order by a.Id desc", new String[]{"%" + query + "%"});
    }

    /**
     * Lyrics search is limited to songs in state 1, unlike the title search, which also accepts 5.
     */
    public static List<Song> searchSongsByLyrics(String query) {
        return SQLiteUtils.rawQuery(Song.class,
                "Select distinct s.* from Album a inner join AlbumSong aas " +
                "on aas.album  = a.Id and aas.isActive = 1 " +
                "inner join Song s on s.Id = aas.song " +
                "where s.lyrics like ? and s.IsDownloaded = 1 order by a.Id desc", new String[]{"%" + query + "%"});
    }

    /**
     * Same joins and wildcard rules as searchAlbumsByName, over song titles.
     */
    public static List<Song> searchSongsByTitle(String query) {
        return SQLiteUtils.rawQuery(Song.class,
                "Select distinct s.* from Album a inner join AlbumSong aas " +
                "on aas.album  = a.Id and aas.isActive = 1 " +
                "inner join Song s on s.Id = aas.song " +
                "where s.Title like ? and (s.IsDownloaded = 1 or s.IsDownloaded = 5) order by a.Id desc", new String[]{"%" + query + "%"});
    }

    /**
     * Primitive overload of the Long version above, with the same query.
     */
    public static Song findSongByExternalId(long externalId) {
        return new Select().from(Song.class).where("ExternalId = ?", new Object[]{Long.valueOf(externalId)}).executeSingle();
    }

    /**
     * Stores a song read from the device as state 5 with its local path, and links it to an album
     * found by name or created with a local id. An existing song only gets its album link restored
     * if it is missing.
     */
    public static Song saveDeviceSong(DeviceSong deviceSong, Context context) {
        Album targetAlbum;
        Song song = new Select().from(Song.class).where("ExternalId = ?", new Object[]{Long.valueOf(deviceSong.getId())}).executeSingle();
        if (song == null) {
            Song newSong = new Song();
            newSong.externalId = deviceSong.getId();
            newSong.title = deviceSong.getTitle();
            newSong.album = null;
            newSong.rqKey = deviceSong.getKey();
            Gson gson = new GsonBuilder().create();
            newSong.checksums = gson.toJson(deviceSong.getCksum());
            newSong.lengths = gson.toJson(deviceSong.getLen());
            newSong.setKey(deviceSong.getSkey());
            newSong.lyrics = deviceSong.getLyrics();
            newSong.explicitFlag = 50501231;
            newSong.path = deviceSong.getPath();
            newSong.downloaded = 5;
            Album album = new Album();
            SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Matches any album with the same name, whatever its type, so device songs can join an
            // album created from server data.
            Album existingAlbum = new Select().from(Album.class).where("Name = ?", new Object[]{deviceSong.albumName}).executeSingle();
            if (existingAlbum != null) {
                existingAlbum.save();
                targetAlbum = existingAlbum;
            } else {
                // The art URL points at the media store's album art for this song id. Such URLs
                // are read through a content resolver, not over the network.
                album.artUrl = "content://media/external/audio/media/" + deviceSong.getId() + "/albumart";
                album.albumType = "A";
                album.liked = false;
                // local albums get sequential ids kept in the preferences
                album.externalId = sharedPreferences.getLong("album_id", 1) + 1;
                editor.putLong("album_id", album.externalId);
                editor.apply();
                album.name = deviceSong.albumName;
                album.save();
                targetAlbum = album;
            }
            // The song is saved before the AlbumSong link, which needs its row id, and saved again
            // once its album is set.
            newSong.save();
            AlbumSong albumSong = new AlbumSong();
            albumSong.album = targetAlbum;
            albumSong.song = newSong;
            albumSong.active = 1;
            albumSong.save();
            // The song is saved without an album first and gets targetAlbum only after the link
            // exists.
            newSong.album = targetAlbum;
            newSong.save();
            song = newSong;
        } else if (new Select().from(AlbumSong.class).where("song = ? and album = ?", new Object[]{song.getId(), song.album.getId()}).executeSingle() == null) {
            AlbumSong albumSong = new AlbumSong();
            albumSong.album = song.album;
            albumSong.song = song;
            albumSong.save();
        }
        return song;
    }

    /**
     * Albums with an active link to a song in state 5 or 6. Like getDownloadedAlbums, there is no
     * distinct, so an album repeats once per matching song.
     */
    public static List<Album> getStreamedAlbums() {
        return SQLiteUtils.rawQuery(Album.class, "Select a.* from Album a inner join AlbumSong aas on aas.album  = a.Id and aas.isActive = 1 inner join Song s on s.Id = aas.song where (s.IsDownloaded = 5 or s.IsDownloaded = 6) order by a.Id desc", null);
    }
}
