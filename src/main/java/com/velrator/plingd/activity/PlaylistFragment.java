/*
 * Shows the default playlist as a drag-sortable list and keeps the stored order, the membership
 * and the player service in step with edits. refreshPlaylist does the rebuild: it drops duplicate
 * titles, indexes entries by id, makes a new adapter and feeds it a MatrixCursor. onResume, REINT
 * refresh requests and the clear button all lead to it. playlistSongs, playlistSongsById and
 * songIds are filled there and then read by the adapter's getView, moveItem and removeItem and by
 * the CURRENTSONG highlight. moveItem also reloads playlistSongs. Playback changes go to
 * MusicPlayerService as intents. LoadPlaylistDialog copies a saved playlist in and then posts
 * REINT, so the list rebuilds.
 */
package com.velrator.plingd.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.extras.dragsort.DragSortAdapter;
import com.velrator.plingd.extras.dragsort.DragSortListView;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaylistFragment extends BaseFragment {
    private DragSortAdapter adapter;
    int counter = 0, index = 0;
    /**
     * External ids of the listed songs in row order. The CURRENTSONG handler and row clicks walk
     * this array to grey every row by its tag.
     */
    Long[] songIds = null;
    /**
     * Lets the adapter turn the psid column of a row back into its PlaylistSong entry.
     */
    Map<Long, PlaylistSong> playlistSongsById = null;
    /**
     * Entries after duplicate removal, indexed by row position. moveItem and removeItem index into
     * it with positions that come from the list view.
     */
    List<PlaylistSong> playlistSongs = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references tied to the destroyed view. refreshPlaylist makes both again on the
        // next resume.
        adapter = null;
        songIds = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.current_playlist, container, false);
        Button clear = (Button) rootView.findViewById(R.id.clear);
        Button save = (Button) rootView.findViewById(R.id.save);
        Button load = (Button) rootView.findViewById(R.id.load_playlist);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving needs at least one entry in the default playlist. Otherwise an Info
                // MessageConfig is posted, which any resumed BaseFragment turns into a snackbar.
                if (MediaLibrary.getDefaultPlaylistEntries().size() != 0) {
                    AddToPlaylistDialog fm = new AddToPlaylistDialog();
                    fm.setSong(null);
                    fm.setSource("playlist_activity");
                    fm.show(PlaylistFragment.this.getActivity().getFragmentManager(), "");
                } else {
                    MessageConfig msg = new MessageConfig();
                    msg.severity = MessageConfig.MessageType.Info;
                    msg.messageId = R.string.msg_error_playlist;
                    EventBus.getDefault().post(msg);
                }
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear runs in an ActiveAndroid transaction. setTransactionSuccessful before
                // endTransaction commits it, and without that call endTransaction rolls it back.
                // After the rebuild, a NEXT intent moves the player on, and all of this app's
                // notifications are cancelled.
                ActiveAndroid.beginTransaction();
                MediaLibrary.clearPlaylistSongs(MediaLibrary.getDefaultPlaylist());
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                refreshPlaylist();
                Intent i = new Intent(getContext(), MusicPlayerService.class);
                i.putExtra("next", true);
                i.setAction("com.velrator.NEXT");
                getContext().startService(i);
                NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancelAll();
            }
        });

        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load dialog opens only when at least one user playlist exists, so it never
                // shows an empty list. Otherwise a short toast is shown.
                if (MediaLibrary.getUserPlaylists().size() > 0) {
                    DialogFragment loadPlaylist = new PlaylistFragment.LoadPlaylistDialog();
                    loadPlaylist.show(PlaylistFragment.this.getFragmentManager(), "DialogBox");
                } else {
                    Toast.makeText(PlaylistFragment.this.getActivity().getApplicationContext(), "No Playlist Available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_current_queue);
        refreshPlaylist();
    }

    public void refreshPlaylist() {
        // removeDuplicates also deletes the duplicate entries from storage and from the list it is
        // given, so the rebuilt list shows each title once.
        playlistSongs = removeDuplicates(MediaLibrary.getDefaultPlaylistEntries());
        playlistSongsById = new HashMap<>();
        for (PlaylistSong pls : playlistSongs) {
            playlistSongsById.put(pls.getId(), pls);
        }
        String[] fromColumns = {"name"};
        int[] toViews = {R.id.song_title};

        // The adapter starts with no cursor. changeCursor at the end supplies the rows only after
        // the fields that getView reads have been set.
        adapter = new PlaylistAdapter(this.getContext(), R.layout.current_playlist_item, null, fromColumns, toViews, 0);

        DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.listView_playlist);
        listView.setAdapter(adapter);

        // songsTitle and songIds are parallel to playlistSongs, so cursor row i, songIds[i] and
        // playlistSongs.get(i) all describe the same entry.
        String[] songsTitle = new String[playlistSongs.size()];
        songIds = new Long[playlistSongs.size()];
        int index = 0;
        for (PlaylistSong pls: playlistSongs) {
            songsTitle[index] = pls.song.title;
            songIds[index] = pls.song.externalId;
            index++;
        }
        // _id is the row position, as CursorAdapter needs an _id column. name binds to song_title,
        // and psid is the PlaylistSong id. Three entries give _id 0, 1, 2.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "psid"});

        for (int i = 0; i < songsTitle.length; i++) {
            cursor.newRow().add(i).add(songsTitle[i]).add(playlistSongs.get(i).getId());
        }
        adapter.changeCursor(cursor);
    }

    /**
     * Keeps the first entry for each song title and drops the later ones, comparing titles rather
     * than ids. For titles A, B, A, C the result is A, B, C. The second A is removed from the
     * argument list through the iterator and also from AppSettings.currentPlaylist in
     * MediaLibrary. Each contains check on songTitles is a linear scan.
     */
    public List<PlaylistSong> removeDuplicates(List<PlaylistSong> playlistSongs) {
        List<PlaylistSong> newList = new ArrayList<PlaylistSong>();
        List<String> songTitles = new ArrayList<String>();

        Iterator<PlaylistSong> iter = playlistSongs.iterator();
        while (iter.hasNext()) {
            PlaylistSong pls = iter.next();
            String songTitle = pls.song.title;
            int count;
            if (songTitles.contains(songTitle)) {
                iter.remove();
                // The count of this song in the current playlist is read before the removal call,
                // and is passed to it together with the entry.
                count = MediaLibrary.countSongInPlaylist(AppSettings.currentPlaylist, pls.song);
                MediaLibrary.removeDuplicatePlaylistSong(AppSettings.currentPlaylist, count, pls);
            } else  {
                songTitles.add(songTitle);
                newList.add(pls);
            }
        }
        
        return newList;
    }

    @Subscribe
    public void onEvent(RefreshRequest request) {
        // REINT rebuilds the whole list. CURRENTSONG greys every row, then colours blue the row
        // whose tag matches request.songId, so songId has to carry the playing song's
        // external id.
        if (request.type.equals(RefreshRequest.RefreshType.REINT)) {
            refreshPlaylist();
        }
        if (request.type.equals(RefreshRequest.RefreshType.CURRENTSONG)) {
               // Tags are set in getView, so only rows the list has currently built can be found;
               // the rest are skipped by the null check.
               for (Long songId : songIds) {
                   TextView tv = (TextView) rootView.findViewWithTag("SONGID" + songId);
                   if (tv != null)
                    tv.setTextColor(Color.GRAY);
               }
               TextView tv = (TextView) rootView.findViewWithTag("SONGID" + request.songId);
               if (tv != null)
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        }
    }

    /**
     * Binds rows from the cursor and writes edits back. getView styles and wires a row, moveItem
     * stores a drag as new order values, and removeItem deletes an entry and moves playback on if
     * that entry was playing.
     */
    private class PlaylistAdapter extends DragSortAdapter {
        private Context context;

        public PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);
            // The psid column of the current cursor row is mapped back to its PlaylistSong through
            // playlistSongsById.
            Long psid = mCursor.getLong(mCursor.getColumnIndex("psid"));
            final PlaylistSong ps = playlistSongsById.get(psid);

            TextView textView = (TextView) rowView.findViewById(R.id.song_title);
            // A psid missing from the map gives a null ps. That, and any other exception in this
            // block, is dropped, and the row is returned as super built it.
            try {
                // The CURRENTSONG handler and the click listener find this row by its
                // SONGID-plus-external-id tag.
                textView.setTag("SONGID" + ps.song.externalId);
                // Blue marks the song that MusicPlayerService reports as current, compared by
                // database id. Every other row is grey.
                if (ps.song.getId().equals(MusicPlayerService.getCurrentSong().getId())) {
                    
                    textView.setTextColor(ContextCompat.getColor(PlaylistFragment.this.getContext(), R.color.blue));
                } else {
                    textView.setTextColor(Color.GRAY);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click makes this entry current in its playlist and sends
                        // com.velrator.PLAYLIST to the player. It then recolours the rows at once
                        // rather than waiting for a CURRENTSONG request.
                        ps.playlist.setCurrentEntry(ps);
                        Intent i = new Intent(context, MusicPlayerService.class);
                        i.setAction("com.velrator.PLAYLIST");
                        context.startService(i);

                        for (Long songId : songIds) {
                            TextView tv = (TextView) rootView.findViewWithTag("SONGID" + songId);
                            if (tv != null)
                                tv.setTextColor(Color.GRAY);
                        }
                        TextView tv = (TextView) rootView.findViewWithTag("SONGID" + ps.song.externalId);
                        tv.setTextColor(ContextCompat.getColor(PlaylistFragment.this.getContext(), R.color.blue));
                    }
                });

                // Album art is loaded by Picasso into songart, with preloadimage shown until the
                // image arrives.
                com.squareup.picasso.Picasso.with(context).load(ps.song.album.getImageUri()).placeholder(R.drawable.preloadimage).into((ImageView) rowView.findViewById(R.id.songart));
            } catch (Exception ex) {

            }
            return rowView;
        }

        /**
         * Stores a drag by moving the dragged entry's order next to the target's. Moving down
         * (from < to) calls insertAt(target.order) and stores target.order + 1. Moving up calls
         * insertAt(target.order - 1) and stores target.order. For example, dragging from row 0 to
         * row 2 with a target order of 5 calls insertAt(5) and saves order 6.
         */
        @Override
        public void moveItem(int from, int to) {
            super.moveItem(from, to);
            // Both entries are read from playlistSongs, which still holds the order from before
            // the move. The list is reloaded from storage afterwards, so later positions match the
            // new order.
            PlaylistSong fromPlaylistSong = playlistSongs.get(from);
            PlaylistSong toPlaylistSong = playlistSongs.get(to);

            if (from < to) {
                toPlaylistSong.playlist.insertAt(toPlaylistSong.order);
                fromPlaylistSong.order = toPlaylistSong.order + 1;
                fromPlaylistSong.save();
            }
            else {
                toPlaylistSong.playlist.insertAt(toPlaylistSong.order - 1);
                fromPlaylistSong.order = toPlaylistSong.order;
                fromPlaylistSong.save();
            }
            playlistSongs = MediaLibrary.getDefaultPlaylistEntries();
        }

        @Override
        public void removeItem(int position) {
            super.removeItem(position);
            PlaylistSong ps = playlistSongs.get(position);
            playlistSongs.remove(position); 
            MediaLibrary.removeFromPlaylist(ps.playlist, ps.song);
            if (MusicPlayerService.getCurrentSong().getId().equals(ps.song.getId())) {
                Intent i = new Intent(PlaylistFragment.this.getContext(), MusicPlayerService.class);
                i.putExtra("next", true);
                i.setAction("com.velrator.NEXT");
                PlaylistFragment.this.getContext().startService(i);
            }
        }
    }

    /**
     * Lists the user playlists by name. A pick resolves the name again with findPlaylistByName,
     * copies that playlist's songs through MediaLibrary.copyPlaylistSongs, and posts a REINT
     * RefreshRequest that a resumed PlaylistFragment answers by rebuilding.
     */
    public static class LoadPlaylistDialog extends DialogFragment {
        PlaylistFragment fragment = new PlaylistFragment();
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            List<Playlist> playlists = MediaLibrary.getUserPlaylists();
            final String[] names = new String[playlists.size()];
            int i = 0;
            for (Playlist p : playlists) {
                names[i] = p.name;
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Html.fromHtml("<font color='#1884CF'>Load Playlist</font>"))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Playlist playlist = MediaLibrary.findPlaylistByName(names[which]);
                            MediaLibrary.copyPlaylistSongs(playlist);
                            RefreshRequest request = new RefreshRequest();
                            request.type = RefreshRequest.RefreshType.REINT;
                            EventBus.getDefault().post(request);
                        }
                    });
            return builder.create();
        }
    }
}
