/*
 * Shows the songs of one list: a saved playlist when the "pId" argument is positive, liked songs
 * when it is -2, and the top-played songs otherwise. onCreateView picks bindPlaylist or
 * bindDefaultList, which fill the header, songIds and a RecyclerView adapter and wire Play All to
 * refill the default playlist and start MusicPlayerService. Download All reruns the same
 * selection, marks songs not yet downloaded with resetDownloadState, updates their rows and starts
 * DownloadService. Download progress arrives through a local broadcast receiver that is registered
 * in onResume and unregistered in onPause. EventBus RefreshRequest events recolour rows to mark
 * the song now playing.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.extras.adapters.BuiltInPlaylistSongsAdapter;
import com.velrator.plingd.extras.adapters.PlaylistSongsAdapter;
import com.velrator.plingd.receivers.DownloadProgressReceiver;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PlaylistSongsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The external ids of the bound list, filled by bindPlaylist or bindDefaultList, and walked by
     * onEvent. It stays empty until one of those binds has run.
     */
    Long[] songIds = new Long[0];
    /**
     * Created and registered in each onResume with the current rootView and unregistered in
     * onPause. It is dropped in onDestroyView, so a later onResume builds a new one for the new
     * view.
     */
    DownloadProgressReceiver receiver;
    /**
     * Copied from the "pId" argument and read again by onClick to choose which query Download All
     * runs. It follows the same split as the bind methods: positive, -2, or anything else.
     */
    int playlistId;
    SharedPreferences prefs;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        receiver = null;
    }

    /**
     * Any exception while building is swallowed, so the returned view may be only partly bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.playlistsong2, container, false);
            prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            RelativeLayout cl = (RelativeLayout) rootView.findViewById(R.id.pll_Container);
            View tm = rootView.findViewById(R.id.top_scroll);
            MusicFloater.attachFloater(getActivity(), cl, getFragmentManager(), tm);

            final RelativeLayout downloadAll = (RelativeLayout) rootView.findViewById(R.id.pll_dwnlodall);
            downloadAll.setOnClickListener(this);

            // An argument bundle is required. A missing "pId" reads as 0, which falls to
            // bindDefaultList and shows the top-played list.
            playlistId = getArguments().getInt("pId");
            if (playlistId > 0) {
                bindPlaylist();
            } else {
                bindDefaultList();
            }

        } catch (Exception e) {
        }
        return rootView;
    }

    /**
     * A new receiver is registered on every resume for "com.velrator.DOWNLOAD_INFO" broadcasts; it
     * is bound to rootView so it can update the rows on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter downloadInfoFilter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        downloadInfoFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DownloadProgressReceiver(rootView);
        android.support.v4.content.LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(receiver, downloadInfoFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * Reads "pId", "pName" and "art" from the arguments, and uses the name and art path directly
     * to fill the header.
     */
    private void bindPlaylist() {
        int pId = getArguments().getInt("pId");
        String pName = getArguments().getString("pName");
        String path = getArguments().getString("art");
        ImageView artView = (ImageView) rootView.findViewById(R.id.pll_artImage);
        TextView nameView = (TextView) rootView.findViewById(R.id.pll_name);
        TextView noOfSongs = (TextView) rootView.findViewById(R.id.pll_no_of_songs);
        nameView.setText(pName);

        // Upper-cases only the first letter, so "rock" becomes "Rock" and "r" becomes "R". An
        // empty name makes substring throw, and the bind then ends in onCreateView's catch.
        if (pName.length() > 1)
            nameView.setText(pName.substring(0, 1).toUpperCase() + pName.substring(1));
        else
            nameView.setText(pName.substring(0, 1).toUpperCase());

        artView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An existing local file is loaded by its file Uri; otherwise the string is handed to
        // Picasso unchanged.
        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            com.squareup.picasso.Picasso.with(getContext()).load(uri).into(artView);
        } else
            com.squareup.picasso.Picasso.with(getContext()).load(path).into(artView);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.pll_SongList);
        recyclerView.removeAllViews();
        // The query has no ORDER BY, so entries come back in whatever order the database returns;
        // the adapter and songIds both use that order.
        final List<PlaylistSong> playlistEntries = new Select().from(PlaylistSong.class).where("playlist = ?", pId).execute();

        // Only songs in download state -2 or 1 end up in this map. An empty playlist yields null,
        // and that null is what the adapter receives.
        HashMap<Long, Song> songIdMap = songMapForPlaylist(playlistEntries);

        // One entry shows "1 Song"; zero or several show "N Songs".
        if (playlistEntries.size() == 1)
            noOfSongs.setText(playlistEntries.size() + " Song");
        else
            noOfSongs.setText(playlistEntries.size() + " Songs");

        // Filled with each entry's external id so that onEvent can reset every row's colour.
        songIds = new Long[playlistEntries.size()];
        for (int i = 0; i < songIds.length; i++) songIds[i] = playlistEntries.get(i).song.externalId;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        PlaylistSongsAdapter adapter = new PlaylistSongsAdapter(getActivity(), playlistEntries, songIdMap, rootView, recyclerView);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        RelativeLayout playAll = (RelativeLayout) rootView.findViewById(R.id.pll_playall);
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default playlist is cleared in its own transaction. This list's entries are
                // then appended outside that transaction, before MusicPlayerService gets the
                // "com.velrator.PLAYLIST" action.
                ActiveAndroid.beginTransaction();
                MediaLibrary.clearPlaylistSongs(MediaLibrary.getDefaultPlaylist());
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                MediaLibrary.appendPlaylistEntries(playlistEntries);
                Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
                intent.setAction("com.velrator.PLAYLIST");
                getActivity().startService(intent);

            }
        });
    }

    /**
     * Favorites are the liked songs, newest Id first; top played takes up to 25 songs with lc
     * above 3, in no set order. The same queries are repeated in onClick and counted in
     * PlaylistsView, so changing one without the others makes the counts and downloads differ from
     * the list shown.
     */
    private void bindDefaultList() {
        int pId = getArguments().getInt("pId");

        ImageView artView = (ImageView) rootView.findViewById(R.id.pll_artImage);
        TextView nameView = (TextView) rootView.findViewById(R.id.pll_name);
        TextView noOfSongs = (TextView) rootView.findViewById(R.id.pll_no_of_songs);
        artView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String query = "";
        if (pId == -2) {
            query = "SELECT  * from song where IsLiked = 1 order by Id desc";
            artView.setImageResource(R.drawable.likedsongs);
            nameView.setText(getString(R.string.favorites));
        } else {
            artView.setImageResource(R.drawable.mostplayed);
            query = "SELECT  * from song where lc > 3 limit 25";
            nameView.setText(getString(R.string.topplayed));
        }
        final List<Song> songs = SQLiteUtils.rawQuery(Song.class, query, null);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.pll_SongList);
        recyclerView.removeAllViews();

        if (songs.size() == 1)
            noOfSongs.setText(songs.size() + " Song");
        else
            noOfSongs.setText(songs.size() + " Songs");

        songIds = new Long[songs.size()];
        for (int i = 0; i < songIds.length; i++) songIds[i] = songs.get(i).externalId;
        HashMap<Long, Song> songIdMap = songMapForSongs(songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        BuiltInPlaylistSongsAdapter adapter = new BuiltInPlaylistSongsAdapter(getActivity(), songs, songIdMap, rootView, recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        recyclerView.setAdapter(adapter);

        // Same Play All flow as bindPlaylist, except that it appends plain songs instead of
        // playlist entries.
        RelativeLayout playAll = (RelativeLayout) rootView.findViewById(R.id.pll_playall);
        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActiveAndroid.beginTransaction();
                MediaLibrary.clearPlaylistSongs(MediaLibrary.getDefaultPlaylist());
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                MediaLibrary.appendSongsToPlaylist(songs);
                Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
                intent.setAction("com.velrator.PLAYLIST");
                getActivity().startService(intent);

            }
        });
    }

    /**
     * Only CURRENTSONG refreshes are handled; request.songId is taken as the id of the song now
     * playing.
     */
    @Subscribe
    public void onEvent(RefreshRequest request) {
        // Rows are found by tag: for song 42 the name view carries "SONGID42" and the duration
        // view carries "SONGID242". Every bound song is first set back to black, then the
        // requested one turns blue. Rows that are not in the view hierarchy return null and are
        // skipped.
        if (request.type.equals(RefreshRequest.RefreshType.CURRENTSONG)) {
            for (Long songId : songIds) { // reset colours of songs
                TextView nameView = (TextView) rootView.findViewWithTag("SONGID" + songId);
                TextView durationView = (TextView) rootView.findViewWithTag("SONGID2" + songId);
                if (nameView != null)
                    nameView.setTextColor(Color.BLACK);
                if (durationView != null)
                    durationView.setTextColor(Color.BLACK);
            }
            //update current
            TextView nameView = (TextView) rootView.findViewWithTag("SONGID" + request.songId);
            TextView durationView = (TextView) rootView.findViewWithTag("SONGID2" + request.songId);
            if (nameView != null)
                nameView.setTextColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.blue));
            if (durationView != null)
                durationView.setTextColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.blue));
        }
    }

    /**
     * Finds the song's row by casting its external id to int and using it as a view id. It shows
     * the waiting indicator in place of the download button, and makes both the progress view and
     * the waiting view cancel the download.
     */
    private void bindDownloadButtons(final long calculatedId) {
        final View songLayout = rootView.findViewById((int) calculatedId);
        // A song whose row is not laid out has no buttons to change.
        if (songLayout == null) return;
        songLayout.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
        songLayout.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);


        songLayout.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancel download
                Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                intent.setAction("com.velrator.DWN_CANCEL");
                // The song is read fresh at click time, and the cancel goes through only while its
                // downloaded value is -2. In that case the row's buttons go back to the download
                // state and DownloadService gets "com.velrator.DWN_CANCEL" with the external id.
                Song s = new Select().from(Song.class).where("ExternalId = ?", calculatedId).executeSingle();
                if (s != null && s.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    songLayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    songLayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    songLayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                    intent.putExtra("com.velrator.SONGEID", calculatedId);
                    getActivity().startService(intent);
                }
            }
        });

        // Same cancel handler as the progress view, so tapping either indicator cancels the
        // download.
        songLayout.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancel download
                Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                intent.setAction("com.velrator.DWN_CANCEL");
                Song s = new Select().from(Song.class).where("ExternalId = ?", calculatedId).executeSingle();
                if (s != null && s.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    songLayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    songLayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    songLayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                    intent.putExtra("com.velrator.SONGEID", calculatedId);
                    getActivity().startService(intent);
                }
            }
        });
    }

    /**
     * Only the Download All button is handled. The snackbar appears at once, the matching songs
     * are queued, and DownloadService gets "com.velrator.DWN_START" even when nothing was queued.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(rootView.findViewById(R.id.pll_dwnlodall))) {
            final Snackbar sb = Snackbar.make(rootView, R.string.download_msg_queue, Snackbar.LENGTH_SHORT);
            sb.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
            sb.show();

            if (playlistId > 0) {

                // playlistId comes from the int argument and is concatenated straight into the SQL.
                List<Song> songs = SQLiteUtils.rawQuery(Song.class, "Select s.* from Song s" +
                        " inner join PlayListSong ps on ps.song = s.Id where ps.playlist = " + playlistId, null);
                Log.d("PlaylistSong", songs.size() + " download(s) added");
                // One transaction groups all the resetDownloadState writes.
                ActiveAndroid.beginTransaction();
                for (Song s : songs) {
                    // In a saved playlist, songs with downloaded 1 or 5 are skipped. The built-in
                    // lists below skip only 1, so a favorite with state 5 is queued again.
                    if (s.downloaded != 1 && s.downloaded != 5) {
                        bindDownloadButtons(s.externalId);
                        MediaLibrary.resetDownloadState(s);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            } else {
                //download all in the favorites or top played list
                String query = "";
                if (playlistId == -2) query = "SELECT  * from song where IsLiked = 1 order by Id desc";
                else query = "SELECT  * from song where lc > 3 limit 25";
                List<Song> songs = SQLiteUtils.rawQuery(Song.class, query, null);
                Log.d("PlaylistSong", songs.size() + " download(s) added");
                ActiveAndroid.beginTransaction();
                for (Song s : songs) {
                    if (s.downloaded != 1) {
                        bindDownloadButtons(s.externalId);
                        MediaLibrary.resetDownloadState(s);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            }

            //start download service
            Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
            intent.setAction("com.velrator.DWN_START");
            getActivity().startService(intent);
        }
    }

    /**
     * Builds one query whose IN list holds every entry's external id; for example, ids 7 and 9
     * give "s.ExternalId in (7,9)". It keeps rows with isDownloaded -2 or 1 and maps each by
     * external id. A null or empty list skips the query and returns null rather than an empty map.
     */
    private HashMap<Long, Song> songMapForPlaylist(List<PlaylistSong> playlistEntries) {
        HashMap<Long, Song> songIdMap = null;
        if (playlistEntries != null && playlistEntries.size() != 0) {
            int playlistSize = playlistEntries.size();
            StringBuilder sb1 = new StringBuilder();
            sb1.append("Select s.* from  Song s where (isDownloaded = -2 or isDownloaded = 1");
            sb1.append(") and s.ExternalId in (").append(playlistEntries.get(0).song.externalId);
            for (int i = 1; i < playlistSize; i++) sb1.append("," + playlistEntries.get(i).song.externalId);
            sb1.append(") ");
            List<Song> availableSongs = SQLiteUtils.rawQuery(Song.class, sb1.toString(), null);
            songIdMap = new HashMap<>();
            for (Song s : availableSongs) {
                songIdMap.put(s.externalId, s);
            }
        }
        return songIdMap;
    }

    /**
     * Same lookup for plain songs; a null or empty list returns null.
     */
    private HashMap<Long, Song> songMapForSongs(List<Song> songs) {
        HashMap<Long, Song> songIdMap = null;
        if (songs != null && songs.size() != 0) {
            int playlistSize = songs.size();
            StringBuilder sb1 = new StringBuilder();
            sb1.append("Select s.* from  Song s where (isDownloaded = -2 or isDownloaded = 1");
            sb1.append(") and s.ExternalId in (").append(songs.get(0).externalId);
            for (int i = 1; i < playlistSize; i++) sb1.append("," + songs.get(i).externalId);
            sb1.append(") ");
            List<Song> availableSongs = SQLiteUtils.rawQuery(Song.class, sb1.toString(), null);
            songIdMap = new HashMap<>();
            for (Song s : availableSongs) {
                songIdMap.put(s.externalId, s);
            }
        }
        return songIdMap;
    }
}
