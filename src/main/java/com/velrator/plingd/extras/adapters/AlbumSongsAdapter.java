/*
 * Fills a RecyclerView with song rows and wires each row's buttons and popup menu to playback,
 * playlist, database and navigation actions. The RecyclerView calls onCreateViewHolder, which
 * inflates songlistlayout into a SongViewHolder, and onBindViewHolder, which hands off to
 * bindSongView to set text, colors, art and click listeners. Every handler works on the songs list
 * the adapter was given. Actions that drop a song remove it from that list, install a fresh
 * AlbumSongsAdapter over the same list, and pop the whole fragment back stack once the list is
 * empty. Playback goes through Intents to MusicPlayerService, and database writes go through
 * ActiveAndroid and SQLiteUtils.
 */
package com.velrator.plingd.extras.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.activeandroid.util.SQLiteUtils;
import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AddToPlaylistDialog;
import com.velrator.plingd.activity.SongInfoFragment;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * A plain RecyclerView.Adapter, so each holder arrives untyped and is cast to SongViewHolder. Only
 * SongViewHolder instances are created here, whatever the view type.
 */
public class AlbumSongsAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Static, so all instances share one array. Each constructor call replaces it with a new array
     * sized to its song list, and bindSongView fills in the database id of each row as it is
     * bound, leaving unbound slots null.
     */
    public static Long[] songIds;
    /**
     * Held by reference, not copied. The delete and remove handlers take songs out of this same
     * list and pass it on to the replacement adapter, so the new adapter's count follows those
     * removals.
     */
    List<Song> songs;
    /**
     * A null albumId means the list is not one album's songs, and bindSongView then prefers the
     * album name over the artist as the subtitle.
     */
    Long albumId;
    /**
     * When present, its albumType decides whether rows show art; see the check in bindSongView.
     */
    Album album;
    /**
     * Used to find the mysongsitemContainer view that MusicFloater.updateVisibility is given after
     * a song is removed or set to play next.
     */
    View parentView;
    /**
     * The RecyclerView this adapter feeds. Handlers that drop a song give it a new layout manager,
     * animator and adapter.
     */
    RecyclerView recyclerView;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createSongViewHolder is the only source of holders for this
        // adapter.
        SongViewHolder vh = (SongViewHolder) holder;
        bindSongView(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed along but not used; every row uses the same layout.
        return createSongViewHolder(parent, viewType);
    }

    // Pass in the song list into the constructor
    public AlbumSongsAdapter(Context context, List<Song> songs, Album album, Long albumId, View parentView,RecyclerView recyclerView) {
        this.context = context;
        this.songs = songs;
        this.parentView = parentView;
        // Writes the static songIds through this, discarding whatever array an earlier instance
        // built.
        this.songIds = new Long[songs.size()];
        this.albumId = albumId;
        this.album = album;
        this.recyclerView = recyclerView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Usually involves inflating a layout from XML and returning the holder
    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {



        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView adds the row itself. The parent is passed
        // only so the layout's own layout params are resolved against it.
        View songView = inflater.inflate(R.layout.songlistlayout, parent, false);

        // Return a new holder instance
        SongViewHolder viewHolder = new SongViewHolder(songView);

        return viewHolder;
    }

    // Involves populating data into the item through holder
    public void bindSongView(final SongViewHolder holder, final int position) {
        try {
            // Final so the click listeners created below keep the song for this binding, even
            // after the holder is bound to another position.
            final Song song = songs.get(position);
            // Records the database id at the row's index in the shared songIds array.
            songIds[position] = song.getId();

            // The view id is the external id narrowed to int by the cast, so an id above
            // Integer.MAX_VALUE wraps to a different number.
            holder.itemView.setId((int) song.externalId);

            // The tags embed the external id, so the views of a given song can be told apart. For
            // externalId 42 the tags are "SONGID42" and "SONGID242".
            holder.titleView.setTag("SONGID"+song.externalId);
            holder.subtitleView.setTag("SONGID2"+song.externalId);
            // A row whose external id equals that of MusicPlayerService's current song gets a blue
            // title and subtitle, and every other row gets dark and grey. Both branches set colors
            // because holders are reused, so a row that was once highlighted must be reset.
            if (AppSettings.CurrentSongHolder.getSong() != null && (song.externalId == MusicPlayerService.getCurrentSong().externalId)) {
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
                    holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.blue));

            } else {
                    holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
                    holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.grey));
            }


            // Only albumType "A" hides the art view. Any other type, or no album at all, passes
            // song.album's image URI (none when the song has no album) and artView to Picasso.
            if (album != null) {

                if (!album.albumType.equals("A")) {

                    Picasso.with(context).
                            load(song.album != null ? song.album.getImageUri() : null).
                            into(holder.artView);

                } else {

                    holder.artView.setVisibility(View.GONE);
                }
            } else {

                Picasso.with(context).
                        load(song.album != null ? song.album.getImageUri() : null).
                        into(holder.artView);


            }
            // The download button is hidden on every row, while the delete button below is always
            // shown.
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.titleView.setText(song.title);
            // Outside an album view (albumId null) the subtitle is the album name when the song
            // has a named album, otherwise the artist. Inside an album view it is always the
            // artist.
            if (albumId == null) {
                if (song.album != null) {
                    if (song.album.name != null) {
                        holder.subtitleView.setText(song.album.name);
                    } else {
                        holder.subtitleView.setText(song.artist);
                    }
                } else {
                    holder.subtitleView.setText(song.artist);
                }
            } else {
                holder.subtitleView.setText(song.artist);
            }
            // Tapping the title adds the song with flags false, true and starts MusicPlayerService
            // with the PLAYLIST action. The play button does the same after flashing the row.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);
                    Intent service = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                    service.setAction("com.velrator.PLAYLIST");
                    context.startService(service);

                }
            });


            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is painted with the pressed color, then a Timer with zero delay
                    // posts a reset to white back onto the UI thread, where views must be changed.
                    // The flash lasts only as long as that hand-off. The cast requires context to
                    // be a FragmentActivity.
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.pressed));
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((FragmentActivity) context).runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                                        }
                                    }
                            );
                        }
                    }, 0);
                    // Same playlist call and service start as the title tap.
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);

                    Intent service = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                    service.setAction("com.velrator.PLAYLIST");
                    context.startService(service);

                }
            });

            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A downloaded value of 5 selects full removal: the song's playlist links, any
                    // playlist left empty, and the song row itself are deleted. Any other value
                    // only resets downloaded to 0 and records an audit, so the song stays in the
                    // database.
                    if (song.downloaded == 5) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Do you want to Remove this Song from Tunely")
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {

                                        dialog.dismiss();

                                        // If the song being removed is the one MusicPlayerService
                                        // reports as current, that record is deleted first. When
                                        // playback is running, a NEXT intent with the extra
                                        // next=true is then sent to the service.
                                        if (AppSettings.CurrentSongHolder.getSong() != null && song.externalId == MusicPlayerService.getCurrentSong().externalId) {

                                            MusicPlayerService.getCurrentSong().delete();
                                            if (MusicPlayerService.isPlaying()) {
                                                Intent service = new Intent(context, MusicPlayerService.class);
                                                service.putExtra("next", true);
                                                service.setAction("com.velrator.NEXT");
                                                context.startService(service);
                                            }

                                        }

                                        // The link deletion, empty-playlist cleanup and song
                                        // delete run in one ActiveAndroid transaction so they
                                        // commit together. endTransaction without a prior
                                        // setTransactionSuccessful would roll them back.
                                        ActiveAndroid.beginTransaction();
                                        SQLiteUtils.execSql("delete from PlayListSong where song = " + song.getId());

                                        //Check if there is a playlist with no songs and delete it
                                        SQLiteUtils.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");

                                        // Removing the song here is what shrinks the list that the
                                        // replacement adapter below is built over.
                                        songs.remove(song);
                                        song.delete();
                                        ActiveAndroid.setTransactionSuccessful();
                                        ActiveAndroid.endTransaction();

                                        // Instead of notifying a single removal, the RecyclerView
                                        // gets a new layout manager, a new animator and a new
                                        // adapter over the same songs list, so every remaining row
                                        // is bound again from scratch.
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                        recyclerView.setLayoutManager(layoutManager);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        // This constructor call also replaces the static songIds
                                        // with an array sized to the shortened list.
                                        AlbumSongsAdapter expAdapter = new AlbumSongsAdapter(context, songs, album, albumId, parentView,recyclerView);
                                        recyclerView.setNestedScrollingEnabled(false);
                                        recyclerView.setHasFixedSize(false);
                                        recyclerView.setAdapter(expAdapter);


                                        MusicPlayerService.getCurrentSong();
                                        // MusicFloater.updateVisibility is given the
                                        // mysongsitemContainer view looked up in parentView,
                                        // together with the top_scroll id.
                                        MusicFloater.updateVisibility(context, parentView.findViewById(R.id.mysongsitemContainer), R.id.top_scroll);
                                        // Once the last song is gone, popBackStack with a null
                                        // name and POP_BACK_STACK_INCLUSIVE pops every entry on
                                        // the activity's support fragment back stack.
                                        if (songs.size() == 0) {
                                            ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }


                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();


                    } else {


                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Do you want to delete " + song.title)
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {

                                        dialog.dismiss();

                                        // The song is loaded again by its id, and downloaded is
                                        // set to 0 and saved. Unlike the path above, the song row
                                        // stays in the database and only leaves this list.
                                        Song dwnSong = Song.load(Song.class, song.getId());
                                        dwnSong.downloaded = 0;
                                        dwnSong.save();

                                        Audit audit = new Audit();
                                        audit.type = "SODE";
                                        audit.value1 = String.valueOf(dwnSong.externalId);
                                        MediaLibrary.saveAudit(audit);

                                        songs.remove(song);

                                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                        recyclerView.setLayoutManager(layoutManager);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        AlbumSongsAdapter expAdapter = new AlbumSongsAdapter(context, songs, album, albumId, parentView,recyclerView);
                                        recyclerView.setNestedScrollingEnabled(false);
                                        recyclerView.setHasFixedSize(false);
                                        recyclerView.setAdapter(expAdapter);

                                        if (songs.size() == 0) {
                                            ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        // The dismiss is guarded by a null check and a catch that
                                        // drops any exception, so Cancel never passes an error
                                        // upward.
                                        if (dialog != null) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });




            /** Context Menu */

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new PopupMenu is built on each tap and pruned before it is shown, so the
                    // items present depend on this song's liked and downloaded values at that
                    // moment.
                    final PopupMenu popup = new PopupMenu(context, v);
                    popup.getMenuInflater().inflate(R.menu.context_menu_mysongs, popup.getMenu());

                    // Exactly one of like and unlike remains: unlike when liked is true, like
                    // otherwise.
                    if (song != null && song.liked) {
                        popup.getMenu().removeItem(R.id.like_song);
                    } else {
                        popup.getMenu().removeItem(R.id.unlike_song);
                    }

                    // For downloaded == 5 the info, share and delete items are removed, leaving
                    // remove_fromlist. For any other value only remove_fromlist is removed. This
                    // mirrors the two paths of the delete button.
                    if (song != null && song.downloaded == 5) {
                        popup.getMenu().removeItem(R.id.song_info);
                        popup.getMenu().removeItem(R.id.share);


                        popup.getMenu().removeItem(R.id.delete_song);

                    } else {
                        popup.getMenu().removeItem(R.id.remove_fromlist);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {


                            // Each handled item returns true, except share, which breaks out and,
                            // like an unknown id, reaches the final return false.
                            switch (item.getItemId()) {

                                case R.id.add_to_playlist:


                                    // Opens AddToPlaylistDialog through the framework
                                    // FragmentManager from getFragmentManager, not the support one
                                    // used elsewhere in this file. The dialog is tagged with an
                                    // empty string and given the source "album".
                                    AddToPlaylistDialog playlistDialog = new AddToPlaylistDialog();
                                    playlistDialog.setSource("album");
                                    playlistDialog.setSong(song);
                                    playlistDialog.show(((FragmentActivity) context).getFragmentManager(), "");

                                    return true;


                                case R.id.queue_song:


                                    // Adds the song with flags true, false inside an ActiveAndroid
                                    // transaction. It then posts an Info MessageConfig carrying
                                    // the add_to_queue string id on the default EventBus.
                                    ActiveAndroid.beginTransaction();
                                    MediaLibrary.addSongToCurrentPlaylist(song, true, false);
                                    MessageConfig info2 = new MessageConfig();
                                    info2.severity = MessageConfig.MessageType.Info;
                                    info2.messageId = R.string.add_to_queue;
                                    EventBus.getDefault().post(info2);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    return true;

                                case R.id.play_next:


                                    // Follows the same pattern as queue_song, but with flags
                                    // false, false, the play_next message, and a MusicFloater
                                    // refresh inside the transaction.
                                    ActiveAndroid.beginTransaction();
                                    MediaLibrary.addSongToCurrentPlaylist(song, false, false);
                                    MusicFloater.updateVisibility(context, parentView.findViewById(R.id.mysongsitemContainer), R.id.top_scroll);
                                    MessageConfig info3 = new MessageConfig();
                                    info3.severity = MessageConfig.MessageType.Info;
                                    info3.messageId = R.string.play_next;
                                    EventBus.getDefault().post(info3);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    return true;


                                // Runs the same steps as the Ok handler of the delete button's
                                // downloaded == 5 dialog, but at once, without asking first.
                                case R.id.remove_fromlist:
                                    Song removedFromList = Song.load(Song.class, song.getId());

                                    if (AppSettings.CurrentSongHolder.getSong() != null && song.externalId == MusicPlayerService.getCurrentSong().externalId) {

                                        MusicPlayerService.getCurrentSong().delete();
                                        if (MusicPlayerService.isPlaying()) {
                                            Intent service = new Intent(context, MusicPlayerService.class);
                                            service.putExtra("next", true);
                                            service.setAction("com.velrator.NEXT");
                                            context.startService(service);
                                        }

                                    }

                                    ActiveAndroid.beginTransaction();
                                    SQLiteUtils.execSql("delete from PlayListSong where song = " + song.getId());

                                    //Check if there is a playlist with no songs and delete it
                                    SQLiteUtils.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");

                                    songs.remove(song);
                                    song.delete();
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();

                                    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    AlbumSongsAdapter expAdapter = new AlbumSongsAdapter(context, songs, album, albumId, parentView,recyclerView);
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.setHasFixedSize(false);
                                    recyclerView.setAdapter(expAdapter);


                                    MusicPlayerService.getCurrentSong();
                                    MusicFloater.updateVisibility(context, parentView.findViewById(R.id.mysongsitemContainer), R.id.top_scroll);
                                    if (songs.size() == 0) {
                                        ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                    return true;

                                // Runs the same steps as the Ok handler of the other delete
                                // dialog, without confirmation: downloaded is reset to 0, a "SODE"
                                // audit is saved, the song leaves this list, a new adapter is set,
                                // and the back stack is popped when the list is empty.
                                case R.id.delete_song:

                                    Song dwnSong = Song.load(Song.class, song.getId());
                                    dwnSong.downloaded = 0;
                                    dwnSong.save();

                                    Audit audit = new Audit();
                                    audit.type = "SODE";
                                    audit.value1 = String.valueOf(dwnSong.externalId);
                                    MediaLibrary.saveAudit(audit);

                                    songs.remove(song);

                                    LinearLayoutManager manager = new LinearLayoutManager(context);
                                    recyclerView.setLayoutManager(manager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    AlbumSongsAdapter expAdapter2 = new AlbumSongsAdapter(context, songs, album, albumId, parentView,recyclerView);
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.setHasFixedSize(false);
                                    recyclerView.setAdapter(expAdapter2);

                                    if (songs.size() == 0) {
                                        ((FragmentActivity) context).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }


                                    return true;

                                case R.id.song_info:

                                    /* Toggle what the the fragmentmanager manager
                                    * displays in the container view */

                                    SongInfoFragment infoFragment = new SongInfoFragment();
                                    // Replaces whatever is in R.id.container with a
                                    // SongInfoFragment for this song, using slide animations. The
                                    // change is added to the back stack under "pstack".
                                    infoFragment.setSong(song);
                                    ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in,
                                                    R.anim.slide_out,
                                                    R.anim.slide_enter,
                                                    R.anim.slide_exit)
                                            .replace(R.id.container, infoFragment)
                                            .addToBackStack("pstack").commit();
                                    return true;

                                case R.id.like_song:

                                    // Only the IsLiked column of the database row changes. The
                                    // like and unlike cases differ in the value written (1 or 0)
                                    // and in the audit type (SONL or SODL).
                                    SQLiteUtils.execSql("update Song set IsLiked = 1 where Id = " + song.getId());

                                    Audit audit2 = new Audit();
                                    audit2.type = "SONL";
                                    audit2.value1 = String.valueOf(song.externalId);
                                    // value2 is the string "true" when downloaded is 1, and
                                    // "false" for every other value, including 5.
                                    audit2.value2 = String.valueOf(song.downloaded == 1 ? true : false);
                                    MediaLibrary.saveAudit(audit2);


                                    return true;
                                case R.id.unlike_song:


                                    SQLiteUtils.execSql("update Song set IsLiked = 0 where Id = " + song.getId());

                                    Audit audit3 = new Audit();
                                    audit3.type = "SODL";
                                    audit3.value1 = String.valueOf(song.externalId);
                                    audit3.value2 = String.valueOf(song.downloaded == 1 ? true : false);
                                    MediaLibrary.saveAudit(audit3);
                                    return true;


                                case R.id.share:

                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType(
                                            context.getString(R.string.contenttype_text_plain));
                                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                                    // shareName lowercases the title and replaces each space with
                                    // an underscore, so "Blue Sky" becomes "blue_sky".
                                    String shareName = song.title.replaceAll(" ", "_").toLowerCase();
                                    // The message names the album when the song has one, otherwise
                                    // the artist. The link path ends with "sg" followed by the
                                    // external id, a slash and shareName.
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Listen to the song \"" + song.title + "\" from \"" + (song.album != null ? song.album.name : song.artist) + "\" on tunely music. http://tunely.example/share/sg" + song.externalId + "/" + shareName);
                                    context.startActivity(Intent.createChooser(shareIntent, "Share URL"));
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } catch (Exception ex) {
        }

    }


    // Return the total count of items
    @Override
    public int getItemCount() {

        // Counts the shared songs list, so removals made by the handlers show up in the adapter
        // that replaces this one.
        return songs.size();
    }





    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        protected TextView titleView;
        protected TextView subtitleView;
        ImageView artView;
        protected ImageButton playButton;
        protected ImageButton downloadButton;
        protected ImageButton deleteButton;
        ImageButton menuButton;
        /**
         * Hides RecyclerView.ViewHolder's own itemView field. bindSongView reads this copy, which
         * the constructor sets to the same row view.
         */
        View itemView;
        protected ProgressBar progressBar;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public SongViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            // Each subview is looked up once per holder. The casts assume songlistlayout declares
            // these ids with these view types.
            titleView = (TextView) itemView.findViewById(R.id.firstLine);
            subtitleView = (TextView) itemView.findViewById(R.id.secondLine);
            playButton = (ImageButton) itemView.findViewById(R.id.btnplay);
            downloadButton = (ImageButton) itemView.findViewById(R.id.btndownload);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btndelete);
            menuButton = (ImageButton) itemView.findViewById(R.id.context_menu);
            artView = (ImageView) itemView.findViewById(R.id.songart);
            this.itemView = itemView;
            progressBar = (ProgressBar)itemView.findViewById(R.id.dwnWait);


        }
    }
}
