/*
 * Binds the entries of one playlist into a RecyclerView, and shows each row's download state from
 * both the stored Song and the downloadedSongs map. Each row's view id is set to its song's
 * externalId cast to int. setDownloadCancelListeners and the cancel handlers later use that id to
 * find the row again through rootView. The play button queues the song and starts
 * MusicPlayerService. Cancel taps check the stored Song again before sending DWN_CANCEL to
 * DownloadService. The popup menu covers queueing, liking, deleting a download, sharing, song info
 * and removal from the playlist. Removal edits the shared entry list, then installs a new adapter
 * over it on the same RecyclerView.
 */
package com.velrator.plingd.extras.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AddToPlaylistDialog;
import com.velrator.plingd.activity.SongInfoFragment;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the songs of one playlist, one row per PlaylistSong entry. Each bind reloads the Song by the id of
 * the entry's song.
 */
public class PlaylistSongsAdapter extends RecyclerView.Adapter<PlaylistSongsAdapter.SongViewHolder> {

    Context context;
    /**
     * The fragment's root view. It holds the song-count label and the floater container, and rows
     * are looked up in it by id.
     */
    View rootView;
    /**
     * Shared with the caller and edited in place when a song is removed from the playlist.
     */
    List<PlaylistSong> playlistEntries;
    /**
     * Looked up with song.externalId. A value with downloaded 1 shows as complete, and -2 shows as
     * in progress.
     */
    HashMap<Long, Song> downloadedSongs;
    SharedPreferences prefs;
    /**
     * Kept so that a removal can put a fresh adapter and layout manager on the same view.
     */
    RecyclerView recyclerView;
    /**
     * Sized to the entry count when the adapter is built and filled one slot per position as rows
     * bind. A removal builds a new adapter, so its size always matches the list it was built from.
     */
    Long[] songIds = null;

    @Override
    public PlaylistSongsAdapter.SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(SongViewHolder viewHolder, int i) {
        bindHolder(viewHolder, i);
    }

    /**
     * The context is later cast to FragmentActivity for UI-thread posts, dialogs and fragment
     * transactions, so it must be one.
     */
    public PlaylistSongsAdapter(Context context, List<PlaylistSong> playlistEntries,
                            HashMap<Long, Song> downloads, View rootView, RecyclerView recyclerView) {
        this.context = context;
        this.rootView = rootView;
        this.playlistEntries = playlistEntries;
        songIds = new Long[playlistEntries.size()];
        this.downloadedSongs = downloads;
        this.prefs = context.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.recyclerView = recyclerView;
    }

    public SongViewHolder createHolder(ViewGroup parent, int i) {
        // The row is inflated with the parent but not attached, so RecyclerView can add it itself.
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.songlistlayout, parent, false);
        SongViewHolder svh = new SongViewHolder(itemview);
        return svh;
    }

    /**
     * The whole bind is inside one try. An exception anywhere leaves the row bound only up to that
     * point, and is printed.
     */
    public void bindHolder(SongViewHolder holder, int pos) {
        try {
            // Captured for the menu's remove action, which needs both the entry and its playlist.
            final PlaylistSong ps = playlistEntries.get(pos);
            final Song song = Song.load(Song.class, ps.song.getId());

            // The count label is outside the list, in rootView, and is updated again on every
            // bind. For example, 1 entry shows "1 Song" and 3 entries show "3 Songs".
            TextView songCount = (TextView) rootView.findViewById(R.id.pll_no_of_songs);
            if (playlistEntries.size() == 1) {
                songCount.setText(playlistEntries.size() + " Song");
            } else {
                songCount.setText(playlistEntries.size() + " Songs");
            }

            songIds[pos] = song.getId();
            //set layout attributes
            holder.rowView.setId((int) song.externalId);
            // The tags combine a fixed prefix with the externalId, so a specific title or subtitle
            // view can be found by tag.
            holder.titleView.setTag("SONGID" + song.externalId);
            holder.subtitleView.setTag("SONGID2" + song.externalId);

            //set layout values
            holder.titleView.setText(song.title);
            holder.subtitleView.setText(song.artist);


            // The now-playing song is shown in blue, but only while the current playlist has an
            // entry. Other rows get the default colours back, which matters for recycled holders.
            if (AppSettings.currentPlaylist.getCurrentEntry() != null && song.externalId == MusicPlayerService.getCurrentSong().externalId) {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
                holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
                holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.grey));
            }
            // Stored state 5 shows the complete icon. It also skips the download listener below
            // and removes share and song info from the menu. A recycled row starts from the
            // inflated look.
            holder.downloadButton.setImageResource(R.drawable.download_black);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setOnClickListener(null);
            holder.progressBar.setVisibility(View.INVISIBLE);
            // The row's dwnProgress view is hidden too, so a recycled row does not show another
            // song's progress overlay.
            holder.rowView.findViewById(R.id.dwnProgress).setVisibility(View.INVISIBLE);
            if (song.downloaded == 5) {
                holder.downloadButton.setImageResource(R.drawable.downloadcomplete);
            }

            //load the album art
            Picasso.with(context).load(song.album != null ? song.album.getImageUri() : null).into(holder.artView);

            // The row flashes the pressed colour. A Timer with zero delay then posts the reset to
            // white back to the UI thread, because TimerTask runs on the timer's own thread and
            // views must only be changed on the UI thread.
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.pressed));
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                                }
                            });
                        }
                    }, 0);
                    // The song is added to the current playlist before the service is started, so
                    // the PLAYLIST action finds it there.
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);

                    Intent i = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                    i.setAction("com.velrator.PLAYLIST");
                    context.startService(i);
                }
            });

            // An entry in the downloaded map takes precedence over the stored state. State 1 shows
            // complete, and state -2 switches the row to its in-progress look.
            if (downloadedSongs.get(song.externalId) != null && downloadedSongs.get(song.externalId).downloaded == 1) {
                holder.downloadButton.setImageResource(R.drawable.downloadcomplete);
            } else if (downloadedSongs.get(song.externalId) != null && downloadedSongs.get(song.externalId).downloaded == -2) {
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Both cancel handlers load the Song again by ExternalId and act only if it is
                // still at -2. A tap after the download finished or was already cancelled changes
                // nothing and sends nothing.
                holder.rowView.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
                        i.setAction("com.velrator.DWN_CANCEL");
                        Song dSong = new Select().from(Song.class).where("ExternalId = ?", song.externalId).executeSingle();
                        if (dSong != null) {
                            if (dSong.downloaded == -2) {
                                // The row is found through rootView by the id set above instead of
                                // through the holder, so it is the row currently showing this
                                // song.
                                View row = rootView.findViewById((int) song.externalId);
                                v.setVisibility(View.INVISIBLE);
                                row.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                row.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                row.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                // DWN_CANCEL carries the external id under SONGEID, so the service
                                // knows which song to stop.
                                i.putExtra("com.velrator.SONGEID", song.externalId);
                                context.startService(i);
                            }
                        }
                    }
                });

                holder.rowView.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
                        i.setAction("com.velrator.DWN_CANCEL");
                        Song dSong = new Select().from(Song.class).where("ExternalId = ?", song.externalId).executeSingle();
                        if (dSong != null) {
                            if (dSong.downloaded == -2) {
                                v.setVisibility(View.INVISIBLE);
                                View row = rootView.findViewById((int) song.externalId);
                                row.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                row.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                row.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                i.putExtra("com.velrator.SONGEID", song.externalId);
                                context.startService(i);
                            }
                        }
                    }
                });
            } else if (song.downloaded != 5) {
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The stored state is reset first. The row is then switched to waiting
                        // with cancel listeners attached, and only then is DWN_START sent. The
                        // start intent carries no song id.
                        MediaLibrary.resetDownloadState(song);
                        setDownloadCancelListeners(song.externalId);
                        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
                        intent.setAction("com.velrator.DWN_START");
                        context.startService(intent);
                    }
                });
            }

            holder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(context, v);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.context_menu_playlist, popup.getMenu());
                    // Exactly one of like and unlike stays, depending on the stored liked flag.
                    if (song != null && song.liked) {
                        popup.getMenu().removeItem(R.id.like_song);
                    } else {
                        popup.getMenu().removeItem(R.id.unlike_song);
                    }
                    // Delete appears only for songs present in the downloaded map, whatever state
                    // that map entry holds.
                    if (downloadedSongs.get(song.externalId) == null) {
                        popup.getMenu().removeItem(R.id.delete_song);
                    }
                    if (song.downloaded == 5) {
                        popup.getMenu().removeItem(R.id.share);
                        popup.getMenu().removeItem(R.id.song_info);
                    }

                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.queue_song:
                                    // The add runs inside an ActiveAndroid transaction. Marking it
                                    // successful before endTransaction is what commits the writes;
                                    // without that mark they are rolled back.
                                    ActiveAndroid.beginTransaction();
                                    MediaLibrary.addSongToCurrentPlaylist(song, true, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    MessageConfig msgConfig = new MessageConfig();
                                    msgConfig.severity = MessageConfig.MessageType.Info;
                                    msgConfig.messageId = R.string.add_to_queue;
                                    EventBus.getDefault().post(msgConfig);
                                    return true;
                                case R.id.play_next:
                                    ActiveAndroid.beginTransaction();
                                    // This differs from queue_song only in the flags passed, and
                                    // it also updates the music floater's visibility inside
                                    // pll_Container.
                                    MediaLibrary.addSongToCurrentPlaylist(song, false, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    MusicFloater.updateVisibility(context, rootView.findViewById(R.id.pll_Container), R.id.top_scroll);
                                    MessageConfig msgConfig2 = new MessageConfig();
                                    msgConfig2.severity = MessageConfig.MessageType.Info;
                                    msgConfig2.messageId = R.string.play_next;
                                    EventBus.getDefault().post(msgConfig2);
                                    return true;
                                case R.id.delete_song:
                                    // The song is loaded again by row id, so the save writes on
                                    // top of the latest stored values and not the copy captured at
                                    // bind time.
                                    final Song songToDelete = Song.load(Song.class, song.getId());
                                    // Setting the state to 0 and saving is how the download is
                                    // marked deleted here. An audit of type "SODE" records the
                                    // external id.
                                    songToDelete.downloaded = 0;
                                    songToDelete.save();
                                    Audit audit = new Audit();
                                    audit.type = "SODE";
                                    audit.value1 = String.valueOf(songToDelete.externalId);
                                    MediaLibrary.saveAudit(audit);
                                    holder.downloadButton.setImageResource(R.drawable.download_black);
                                    return true;
                                case R.id.share:
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType(context.getString(R.string.contenttype_text_plain));
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                                    // The slug lower-cases the title and swaps spaces for
                                    // underscores, so "Blue Sky" becomes "blue_sky". It goes after
                                    // the external id in the shared text.
                                    String slug = song.title.replaceAll(" ", "_").toLowerCase();
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "Listen to the song \""
                                            + song.title + "\" from \"" + song.album.name
                                            + "\" on tunebox music. http://tunebox.example/share/sg"
                                            + song.externalId + "/" + slug);

                                    context.startActivity(Intent.createChooser(intent, "Share URL"));
                                    return true;
                                case R.id.remove_from_playlist:
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                    builder2.setMessage("Do you want to delete " + song.title)
                                            .setCancelable(true)
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The database row goes first, then the entry is
                                                            // dropped from the shared list, so the new adapter
                                                            // below is built from the shorter list.
                                                            MediaLibrary.removeFromPlaylist(ps.playlist, song);
                                                            playlistEntries.remove(ps);
                                                            LinearLayoutManager lm = new LinearLayoutManager(context);
                                                            recyclerView.setLayoutManager(lm);
                                                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                                                            // A new adapter is built instead of notifying the
                                                            // current one, so songIds and every row's listeners
                                                            // are rebuilt for the new positions.
                                                            PlaylistSongsAdapter songAdapter = new PlaylistSongsAdapter(context, playlistEntries, downloadedSongs, rootView, recyclerView);
                                                            recyclerView.setNestedScrollingEnabled(false);
                                                            recyclerView.setHasFixedSize(false);
                                                            recyclerView.setAdapter(songAdapter);
                                                            // Once the last song is removed, the playlist is
                                                            // looked up by name and deleted. popBackStack with a
                                                            // null name and POP_BACK_STACK_INCLUSIVE then pops
                                                            // every entry on the back stack.
                                                            if (playlistEntries.size() == 0) {
                                                                Playlist _playlist = new Select().from(Playlist.class).where("Name = ?",
                                                                        ps.playlist.name).executeSingle();
                                                                _playlist.delete();
                                                                _playlist.save();
                                                                ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    AlertDialog alert = builder2.create();
                                    alert.show();
                                    return true;
                                case R.id.add_to_playlist:
                                    AddToPlaylistDialog addToPlayListDialog = new AddToPlaylistDialog();
                                    // The dialog gets the source "album" and this song.
                                    addToPlayListDialog.setSource("album");
                                    addToPlayListDialog.setSong(song);
                                    addToPlayListDialog.show(((FragmentActivity) context).getFragmentManager(), "");
                                    return true;
                                case R.id.song_info:
                                    SongInfoFragment songDetailsFragment = new SongInfoFragment();
                                    songDetailsFragment.setSong(song);
                                    ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit)
                                            .replace(R.id.container, songDetailsFragment).addToBackStack("pstack").commit();
                                    return true;
                                case R.id.unlike_song:
                                    song.liked = false;
                                    song.save();
                                    Audit audit1 = new Audit();
                                    audit1.type = "SODL";
                                    audit1.value1 = String.valueOf(song.externalId);
                                    // value2 is "true" only when the state is exactly 1, so a song
                                    // in state 5 records "false".
                                    audit1.value2 = String.valueOf(song.downloaded == 1 ? true : false);
                                    MediaLibrary.saveAudit(audit1);
                                    return true;
                                case R.id.like_song:
                                    song.liked = true;
                                    song.save();
                                    Audit audit2 = new Audit();
                                    audit2.type = "SONL";
                                    audit2.value1 = String.valueOf(song.externalId);
                                    audit2.value2 = String.valueOf(song.downloaded == 1 ? true : false);
                                    MediaLibrary.saveAudit(audit2);
                                    return true;
                            }
                            // Menu ids not handled above return false, so the click is not
                            // consumed here.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // The row count follows the shared list directly, so removals show only once an adapter is
        // set again.
        return playlistEntries.size();
    }

    /**
     * The row with this song id must currently be in rootView's hierarchy, because the lookup is
     * not checked for null.
     */
    private void setDownloadCancelListeners(final long songId) {
        final View row = rootView.findViewById((int) songId);
        // The waiting spinner replaces the download button right away, before the service reports
        // anything.
        row.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
        row.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);
        row.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
                i.setAction("com.velrator.DWN_CANCEL");
                // This handler matches the bind-time cancel. It queries by ExternalId and cancels
                // only while the stored state is still -2.
                Song dSong = new Select().from(Song.class).where("ExternalId = ?", songId).executeSingle();
                if (dSong != null) {
                    if (dSong.downloaded == -2) {
                        v.setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        i.putExtra("com.velrator.SONGEID", songId);
                        context.startService(i);
                    }
                }
            }
        });

        // The same cancel logic is attached to the spinner as well, so a tap on either view stops
        // the download.
        row.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
                i.setAction("com.velrator.DWN_CANCEL");
                Song dSong = new Select().from(Song.class).where("ExternalId = ?", songId).executeSingle();
                if (dSong != null) {
                    if (dSong.downloaded == -2) {
                        v.setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        i.putExtra("com.velrator.SONGEID", songId);
                        context.startService(i);
                    }
                }
            }
        });

    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Caches the row's child views so they are found once per inflated row. progressBar and the
     * dwnWait view are the same widget.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageButton playButton, downloadButton;
        ImageButton menuButton;
        ImageView artView;
        View rowView;
        protected ProgressBar progressBar;

        public SongViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.firstLine);
            this.subtitleView = (TextView) itemView.findViewById(R.id.secondLine);
            this.playButton = (ImageButton) itemView.findViewById(R.id.btnplay);
            this.downloadButton = (ImageButton) itemView.findViewById(R.id.btndownload);
            this.menuButton = (ImageButton) itemView.findViewById(R.id.context_menu);
            this.artView = (ImageView) itemView.findViewById(R.id.songart);
            this.rowView = itemView;
            // The progress bar is the dwnWait view that setDownloadCancelListeners and the cancel
            // handlers show and hide by id.
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.dwnWait);

        }
    }
}
