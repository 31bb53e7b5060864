/*
 * Loads music files from the device media store on a background AsyncTask and hands the list to a
 * single static listener. getInstance returns one shared loader, and setListener must run before a
 * load completes for its result to be delivered. loadSongs queries the media store, turns the rows
 * into DeviceSong objects through readSongs and saves each one through MediaLibrary. It then calls
 * listener.onSongsLoaded on the main thread.
 */
package com.velrator.plingd.music;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import com.velrator.plingd.model.DeviceSong;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;

public class SongLoader {
    /**
     * Projection for the query; readSongs looks each column up by name, so the order here does not
     * matter.
     */
    private final String[] columns = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID };
    /**
     * One listener for all loads: a later setListener replaces the earlier one, and onPostExecute
     * reads whichever listener is set when a load completes.
     */
    public static SongListener listener;
    private static volatile SongLoader instance = null;

    /**
     * Double-checked lazy creation: the volatile field is read once without the lock and again
     * under it, so first callers that race still build only one loader.
     */
    public static SongLoader getInstance() {
        SongLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SongLoader();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns without waiting; the song list reaches callers only through the static listener.
     */
    public void loadSongs(final Context context, final View view, final long idSong, final SongCategory category, final String search) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            // Set by doInBackground on the worker thread and read by onPostExecute, which
            // AsyncTask runs on the main thread after doInBackground returns.
            ArrayList<DeviceSong> songs = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Only rows with IS_MUSIC non-zero, newest added first. Each load has its own
                // cursor, which readSongs closes.
                Cursor cursor = ((Activity) context)
                        .getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                                MediaStore.Audio.Media.DATE_ADDED + " desc");

                songs = readSongs(cursor);
                // When no .mp3 rows remain, a long snackbar is shown on the given view and nothing
                // is saved; the listener still receives the empty list.
                if(songs.size() == 0){
                    Snackbar snackbar = Snackbar.make(view, "No Device Songs.", Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.show();

                }else{
                    for (DeviceSong deviceSong : songs) {
                        MediaLibrary.saveDeviceSong(deviceSong, context);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Any exception thrown by the listener is caught and dropped, so a failing
                // callback does not crash the task.
                try {
                    if(listener != null){
                        listener.onSongsLoaded(songs);
                    }
                } catch (Exception e) {}
            }
        };

        // On newer versions the task runs on the shared thread pool, so it does not queue behind
        // other tasks on the default serial executor used by execute(); older versions fall back
        // to execute().
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
	
	/**
	 * Keeps only rows whose DATA path ends with ".mp3", a case-sensitive match, so ".MP3" is
	 * dropped. Closes the cursor on success and on failure; after an exception it returns
	 * the songs read so far.
	 */
	private ArrayList<DeviceSong> readSongs(Cursor cursor) {
        ArrayList<DeviceSong> list = new ArrayList<DeviceSong>();
        try {
            // A null or empty cursor skips the loop and yields an empty list.
            if (cursor != null && cursor.getCount() >= 1) {
                int columnId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int columnArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int columnAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int columnTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int columnData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int columnDisplayName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int columnDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int columnAlbumName = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                while (cursor.moveToNext()) {
                    String songUrl = cursor.getString(columnData);
                    if (songUrl != null && songUrl.endsWith(".mp3")) {
                        long id = cursor.getInt(columnId);
                        String artist = cursor.getString(columnArtist);

                        String title = cursor.getString(columnTitle);
                        String displayName = cursor.getString(columnDisplayName);
                        String duration = cursor.getString(columnDuration);
                        // The default stays only when the ALBUM column is missing from the cursor;
                        // if the column is present and the value is null, albumName becomes null.
                        String albumName = "<unknown>";
                        if (columnAlbumName != -1) {
                            albumName = cursor.getString(columnAlbumName);
                        }

                        // The album id is read as an int from ALBUM_ID, and the duration is kept
                        // in the column's string form.
                        DeviceSong song = new DeviceSong(id, cursor.getInt(columnAlbum), artist, title, songUrl, displayName, duration, albumName);
                        list.add(song);
                    }
                }
            }
            closeCursor(cursor);
        } catch (Exception e) {
            closeCursor(cursor);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Close errors are logged, not rethrown.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("tmessages", e.toString());
            }
        }
    }

    public static void setListener(SongListener listener) {
        SongLoader.listener = listener;
    }

    public static interface SongListener {
        public void onSongsLoaded(ArrayList<DeviceSong> songs);
    }

    public static enum SongCategory {
        All, Gener, Artis, Album, Musicintent, MostPlay, Favorite, ResecntPlay
    }
}
