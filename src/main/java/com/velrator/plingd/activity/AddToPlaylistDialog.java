/*
 * Builds a dialog that lists the user's playlists and either adds one song to the chosen playlist
 * or copies the default playlist's entries into it, depending on source. Each row shows the
 * playlist name and the art of one album from its songs. Tapping a row writes inside an
 * ActiveAndroid transaction, dismisses the dialog and posts an Info MessageConfig on EventBus. The
 * Add button swaps the list for a name form, and Create saves a new playlist and fills it in the
 * same two ways. setSource, and setSong in single-song mode, must be set before a row or Create is
 * tapped, because the click handlers read those fields and call source.equals.
 */
package com.velrator.plingd.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.extras.ScrollMyView;
import com.velrator.plingd.util.MediaLibrary;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddToPlaylistDialog extends DialogFragment {
    /**
     * The song that is added when source is anything other than "playlist_activity"; copy mode
     * never reads it.
     */
    Song song;
    View dialogView;
    /**
     * Exactly "playlist_activity" selects copy mode, where the default playlist's entries replace
     * the target's songs; any other non-null value adds only song.
     */
    String source = null; //add all from playlist


    public void setSource(String source) {
        this.source = source;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * Any exception while building the content is swallowed, so a dialog is still returned, with
     * whatever view and rows were set up before the failure.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialogView = inflater.inflate(R.layout.activity_playlist_popup, null);
            builder.setView(dialogView);
            builder.setTitle(Html.fromHtml("Add to Playlist"));
            RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The layout's scroll view is a ScrollMyView. A ScrollView holds a single direct
            // child, so every playlist row goes into the one vertical LinearLayout added here.
            ScrollView scrollMyView = (ScrollMyView) dialogView.findViewById(R.id.scrollView);
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(linearLayoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            scrollMyView.addView(ll);
            List<Playlist> playlists = MediaLibrary.getUserPlaylists();

            // A null list adds no rows, but the Add and Create buttons are still wired below.
            if (playlists != null) {
                for (final Playlist playlist : playlists) {
                    // A failure on one row is caught here, so that playlist is left out and the
                    // loop goes on to the next one.
                    try {
                        RelativeLayout pView = (RelativeLayout) (inflater.inflate(R.layout.playlist_item, null));
                        TextView playlistName = (TextView) pView.findViewById(R.id.playlist_name);
                        playlistName.setText(playlist.name);
                        // Picks one album belonging to any song in this playlist, by joining
                        // album, song, PlayListSong and Playlist, only to supply the row art; the
                        // playlist id is bound as a parameter.
                        Album album = SQLiteUtils.rawQuerySingle(Album.class, "select a.* from album a inner join song s on a.Id = s.album " +
                                " inner join PlayListSong ps on ps.song = s.Id inner join Playlist p on p.Id = ps.playlist where p.Id = ? limit 1", new String[]{"" + playlist.getId()});
                        ImageView playlistArt = (ImageView) pView.findViewById(R.id.playlistart);
                        // If the album or its image fails to load, this inner catch drops only the
                        // art and the row is still added.
                        try {
                            com.squareup.picasso.Picasso.with(getActivity()).load(album.getImageUri()).placeholder(R.drawable.preloadimage).into(playlistArt);
                        } catch (Exception ex) {
                        }

                        pView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The transaction makes the clear and each re-add commit together.
                                // In copy mode the target is emptied first, then the default
                                // playlist's entries are appended one by one in the order they are
                                // returned.
                                ActiveAndroid.beginTransaction();
                                if (!source.equals("playlist_activity")) { //add individual song
                                    MediaLibrary.moveSongToPlaylistEnd(playlist, song);
                                } else { //just copy this playlist into that playlist
                                    MediaLibrary.clearPlaylistSongs(playlist);
                                    for (PlaylistSong ps : MediaLibrary.getDefaultPlaylistEntries()) {
                                        MediaLibrary.moveSongToPlaylistEnd(playlist, ps.song);
                                    }
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();
                                // The dialog is dismissed only after the transaction has ended,
                                // and then the added_to_playlist_created message is posted.
                                AddToPlaylistDialog.this.dismiss();

                                MessageConfig msg = new MessageConfig();
                                msg.severity = MessageConfig.MessageType.Info;
                                msg.messageId = R.string.added_to_playlist_created;
                                EventBus.getDefault().post(msg);
                            }
                        });
                        ll.addView(pView);
                    } catch (Exception ex) {
                    }
                }
            }

            // Only changes visibility and raises the soft keyboard on the name field; nothing is
            // saved until Create is tapped.
            dialogView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {//add playlist

                @Override
                public void onClick(View v) {
                    // Swaps the list for the name form and asks for the keyboard.
                    dialogView.findViewById(R.id.create_rl).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.pl_list).setVisibility(View.GONE);

                    EditText nameInput = (EditText) dialogView.findViewById(R.id.playlistName);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);


                }
            });

            // Hides the keyboard, then checks the name twice. An empty field shows an error and
            // keeps the dialog open. A whitespace-only name such as "  " passes the first check,
            // opens and closes a transaction and does nothing else, which also leaves the dialog
            // open.
            dialogView.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //createa new playlist forr all songs in current playlist

                    EditText nameInput = (EditText) dialogView.findViewById(R.id.playlistName);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(),0);

                    if (!nameInput.getText().toString().equals("")) {
                        String playlistName = nameInput.getText().toString();
                        ActiveAndroid.beginTransaction();
                        if (!playlistName.trim().isEmpty()) {
                            //Create playlist and add Song to playlist
                            Playlist p = new Playlist();
                            p.name = playlistName.trim();
                            // Saved before any songs are added, so the new playlist has an Id for
                            // its entries to point at.
                            p.save();
                            if (!source.equals("playlist_activity")) { //add individual song
                                MediaLibrary.moveSongToPlaylistEnd(p, song);
                            } else { // just copy this playlist into that playlist
                                // This transaction is nested inside the one opened above; the
                                // outer setTransactionSuccessful and endTransaction below finish
                                // the whole write.
                                ActiveAndroid.beginTransaction();
                                MediaLibrary.clearPlaylistSongs(p);
                                for (PlaylistSong ps : MediaLibrary.getDefaultPlaylistEntries()) {
                                    // Unlike the row click, copying into a new playlist goes
                                    // through addSongAndAlbumToPlaylist, passing each entry's
                                    // album and the application context.
                                    MediaLibrary.addSongAndAlbumToPlaylist(p, ps.song, ps.song.album, getActivity().getApplicationContext());
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();

                            }
                            // The dialog is dismissed and the playlist_created message is posted
                            // only when the name is not blank.
                            AddToPlaylistDialog.this.dismiss();
                            //fire toast
                            MessageConfig messageConfig = new MessageConfig();
                            messageConfig.severity = MessageConfig.MessageType.Info;
                            messageConfig.messageId = R.string.playlist_created;
                            EventBus.getDefault().post(messageConfig);
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                    } else {
                        nameInput.setError("Enter the name");
                    }
                }
            });

        } catch (Exception ex) {
        }


        return builder.create();
    }
}
