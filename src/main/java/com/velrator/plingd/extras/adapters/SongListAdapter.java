/*
 * Binds song items from an album, playlist or artist source to rows with play, download and menu
 * buttons, and creates database records only when an action needs them. Local download state comes
 * from songsById, a map the constructor builds once from the list. Play, download and most menu
 * actions look up the stored song by external id and, when it or its album is missing, create it
 * through MediaLibrary. resolveAlbum supplies the album, picked or saved by listType and then
 * cached for later calls. Work is passed to the player and download services as intents with
 * PLAYLIST, DWN_START or DWN_CANCEL actions, and the context is cast to FragmentActivity, so it
 * must be one.
 */
package com.velrator.plingd.extras.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AddToPlaylistDialog;
import com.velrator.plingd.activity.SongInfoFragment;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.ArtistInfo;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.model.StoreItem;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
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
 * Adapter for song lists of an album, a playlist or an artist.
 */

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

    private static String TAG = "Pd:AlbumonlineActivity";
    /**
     * The caller's list; rows and counts read it directly, so changes to it show up only after a
     * notify call.
     */
    List<MediaItem> songs;//List of the songs to populate
    /**
     * Stored songs keyed by external id. It is built once in the constructor and read during
     * binding and menu setup.
     */
    HashMap<Long, Song> songsById; //Hashmap containing the song object
    View parentView;
    // List type denotes the source of the songlist as 'A' or 'S' or 'AR'
    String listType;
    // Album of the list if already known; cachedAlbum holds the resolved one
    Album album, cachedAlbum;
    AlbumItem albumSource;           // Source album
    StoreItem playlistSource;    // Source playlist
    ArtistInfo artistSource;   // Source artist
    Context context;
    /**
     * One slot per position, filled with the item id as each row is bound; sized once from the
     * list given to the constructor.
     */
    Long[] songIds = null;

    public SongListAdapter(Context context, List<MediaItem> songs, String listType, Album album, AlbumItem albumSource
            , StoreItem playlistSource, ArtistInfo artistSource, View parentView){
        this.context = context;
        this.songs = songs;
        this.listType = listType;
        this.album =  album;
        this.albumSource =  albumSource;
        this.playlistSource = playlistSource;
        this.artistSource = artistSource;
        // Snapshot of the stored songs matching the list, taken at construction; later downloads
        // or deletes in the database are not reflected in it.
        songsById = MediaLibrary.getSongsByIds(songs);
        this.parentView = parentView;
        songIds = new Long[songs.size()];
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songlistlayout, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        final MediaItem item = songs.get(position);
        // Final copy so the anonymous listeners below can capture the holder.
        final SongViewHolder holder2 = holder;
        songIds[position] = item.getId();
        // The row's view id becomes the external id cast to int. The download and cancel handlers
        // later find this row through parentView.findViewById with the same value.
        holder2.itemView.setId((int) item.getId());
        holder2.titleView.setText(item.getTitle());
        // Tags made of a prefix plus the song id let the title and artist views be found by tag
        // for a given song.
        holder2.titleView.setTag("SONGID" + item.getId());
        holder2.artistView.setText(item.getArtist());
        holder2.artistView.setTag("SONGID2" + item.getId());
        // The row is shown in blue only when a current song holder is set and the player's current
        // song has this item's external id; otherwise the colours are reset, which also clears a
        // recycled row.
        if(AppSettings.CurrentSongHolder.get() != null && MusicPlayerService.getCurrentSong() != null
                && item.getId() == MusicPlayerService.getCurrentSong().externalId){
            holder2.titleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
            holder2.artistView.setTextColor(ContextCompat.getColor(context, R.color.blue));
        } else {
            holder2.titleView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            holder2.artistView.setTextColor(ContextCompat.getColor(context, R.color.grey));
        }
        // Album lists hide the per-song art; other list types load it with a placeholder.
        if(listType.equals("A")){
            holder2.artView.setVisibility(View.GONE);
        }
        else{
            //Load song art except for album lists
            Picasso.with(context)
                    .load(item.getArtS())
                    .placeholder(R.drawable.preloadimage)
                    .into(holder2.artView);
        }
        holder2.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset is scheduled with zero delay and posted to the UI thread, so the
                // highlight lasts only until that runnable runs.
                holder2.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.pressed));
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((FragmentActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder2.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                            }
                        });
                    }
                }, 0);
                // The lookup, the album choice and the queueing run in one transaction, so the
                // song and album records are written together. The stored album is used when the
                // song already has one; otherwise resolveAlbum supplies it.
                ActiveAndroid.beginTransaction();
                Song dbSong = MediaLibrary.findSongByExternalId(item.getId());
                Album album = (dbSong != null && dbSong.album != null) ? dbSong.album :
                        resolveAlbum();
                MediaLibrary.queueSongFromApi(item, album, context);
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                Intent intent1 = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                intent1.setAction("com.velrator.PLAYLIST");
                // The service is started only after the song is queued, so the PLAYLIST action
                // sees it.
                context.startService(intent1);
            }
        });
        // Download state comes from the songsById snapshot taken in the constructor. 1 shows the
        // complete icon, and -2 shows the wait bar with cancel handlers. Any other value, or no
        // stored song, gets the download handler. A recycled row starts from the inflated look.
        holder2.downloadButton.setImageResource(R.drawable.download_black);
        holder2.downloadButton.setVisibility(View.VISIBLE);
        holder2.downloadButton.setOnClickListener(null);
        holder2.progressBar.setVisibility(View.INVISIBLE);
        holder2.itemView.findViewById(R.id.dwnProgress).setVisibility(View.INVISIBLE);
        // A missing entry in songsById counts as not downloaded and falls to the last branch.
        if (songsById.get(item.getId()) != null && songsById.get(item.getId()).downloaded == 1) {
            holder2.downloadButton.setImageResource(R.drawable.downloadcomplete);
        }
        else if(songsById.get(item.getId()) != null && songsById.get(item.getId()).downloaded == -2){
            holder2.downloadButton.setVisibility(View.INVISIBLE);
            holder2.progressBar.setVisibility(View.VISIBLE);
            // Each cancel handler queries the song again and acts only if it is still -2, since
            // the state can change after binding. The cancel intent carries the external id as a
            // Long under "com.velrator.SONGEID".
            holder2.itemView
                    .findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(context.getApplicationContext(), DownloadService.class);
                    intent1.setAction("com.velrator.DWN_CANCEL");
                    // The song is read again from the database by external id rather than from the
                    // snapshot.
                    Song song = new Select().from(Song.class).where("ExternalId = ?",item.getId()).executeSingle();
                    if(song != null && song.downloaded == -2) {
                        // The row is found through the id set during binding, so it must still be
                        // attached under parentView.
                        View rlayout = parentView.findViewById((int)item.getId());
                        v.setVisibility(View.INVISIBLE);
                        rlayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                        rlayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        rlayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                        // The extra is boxed as a Long, matching the type the other cancel paths
                        // send.
                        intent1.putExtra("com.velrator.SONGEID", Long.valueOf(item.getId()));
                        context.startService(intent1);
                    }
                }
            });
            holder2.itemView
                    .findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent1 = new Intent(context.getApplicationContext(), DownloadService.class);
                    intent1.setAction("com.velrator.DWN_CANCEL");
                    Song song = new Select().from(Song.class).where("ExternalId = ?",item.getId()).executeSingle();

                    if(song != null && song.downloaded == -2) {
                        v.setVisibility(View.INVISIBLE);
                        View rlayout = parentView.findViewById((int)item.getId());
                        rlayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                        rlayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                        rlayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        intent1.putExtra("com.velrator.SONGEID", Long.valueOf(item.getId()));
                        context.startService(intent1);
                    }
                }

            });
        }
        else{
            // Sync and album resolution run in one transaction before the UI swap; it ends even
            // when they throw. The download state is reset before DWN_START is sent. Any
            // exception is printed, and the steps already done stay done.
            holder2.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ActiveAndroid.beginTransaction();
                        Song song;
                        try {
                            // resolveAlbum is called inside the transaction, so any album it saves
                            // belongs to the same commit as the song.
                            song = MediaLibrary.syncSong(item, resolveAlbum(), context);
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        // The synced song's external id equals the item id, so this finds the row
                        // set up in binding.
                        final RelativeLayout rlayout = (RelativeLayout) parentView.findViewById((int) song.externalId);
                        rlayout.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
                        rlayout.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);

                        //UPdate dwnloaded status and add to downlod queue
                        MediaLibrary.resetDownloadState(song);
                        Log.d(TAG, "Download added to queue :");
                        Intent intent1 = new Intent(context.getApplicationContext(), DownloadService.class);
                        intent1.setAction("com.velrator.DWN_START");
                        context.startService(intent1);
                        // The cancel handlers are installed right after the download starts, so
                        // the row can be cancelled without being bound again.
                        rlayout.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent1 = new Intent(context.getApplicationContext(), DownloadService.class);
                                intent1.setAction("com.velrator.DWN_CANCEL");
                                Song song = new Select().from(Song.class).where("ExternalId = ?",item.getId()).executeSingle();
                                if(song != null && song.downloaded == -2) {
                                    v.setVisibility(View.INVISIBLE);
                                    rlayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                    rlayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                    rlayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                    intent1.putExtra("com.velrator.SONGEID", Long.valueOf(item.getId()));
                                    context.startService(intent1);
                                }
                            }
                        });
                        rlayout.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent1 = new Intent(context.getApplicationContext(), DownloadService.class);
                                intent1.setAction("com.velrator.DWN_CANCEL");
                                Song song = new Select().from(Song.class).where("ExternalId = ?",item.getId()).executeSingle();
                                if(song != null && song.downloaded == -2) {
                                    // The same hide-and-restore sequence as in the bound handlers;
                                    // the row is captured from the outer scope instead of being
                                    // looked up again.
                                    v.setVisibility(View.INVISIBLE);
                                    rlayout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                    rlayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                    rlayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                    intent1.putExtra("com.velrator.SONGEID", Long.valueOf(item.getId()));
                                    context.startService(intent1);
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        holder2.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                // The liked flag is read fresh from the database each time the menu opens.
                Song dbSong = new Select().from(Song.class).where("ExternalId = ?", item.getId()).executeSingle();
                popup.getMenuInflater().inflate(R.menu.context_menu, popup.getMenu());
                // Exactly one of like and unlike stays in the menu; a song not in the database
                // counts as not liked.
                if (dbSong != null && dbSong.liked)
                    popup.getMenu().removeItem(R.id.like_song);
                else
                    popup.getMenu().removeItem(R.id.unlike_song);
                // Delete is offered only when the snapshot says downloaded == 1.
                if (songsById.get(item.getId()) == null) {
                    popup.getMenu().removeItem(R.id.delete_song);
                } else {
                    if (songsById.get(item.getId()).downloaded != 1)
                        popup.getMenu().removeItem(R.id.delete_song);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mitem) {
                        switch (mitem.getItemId()) {
                            case R.id.add_to_playlist:
                                // A song missing from the database, or lacking an album, is
                                // created with its album before the dialog receives it; the dialog
                                // is told its source is "album".
                                ActiveAndroid.beginTransaction();
                                Song song = MediaLibrary.findSongByExternalId(item.getId());
                                Song dbSong = (song != null && song.album != null) ? song :
                                        MediaLibrary.syncSongAndAlbum(item, context);
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();
                                AddToPlaylistDialog aplaylistd = new AddToPlaylistDialog();
                                aplaylistd.setSong(dbSong);
                                aplaylistd.setSource("album");
                                aplaylistd.show(((FragmentActivity) context).getFragmentManager(), "");
                                return true;
                            case R.id.like_song:
                                Song song1 = MediaLibrary.findSongByExternalId(item.getId());
                                song1 = (song1 != null && song1.album != null) ? song1 :
                                        MediaLibrary.syncSongAndAlbum(item, context);
                                // The id concatenated into the SQL is the numeric database id of
                                // the synced record.
                                String sql = "update Song set IsLiked = 1 where Id = " + song1.getId();
                                SQLiteUtils.execSql(sql);
                                //Save Audit for Like songs
                                Audit audit = new Audit();
                                audit.type = "SONL";
                                audit.value1 = String.valueOf(song1.externalId);
                                // The audit stores the external id and whether the song is
                                // downloaded, as "true" or "false".
                                audit.value2 = String.valueOf(song1.downloaded == 1);
                                MediaLibrary.saveAudit(audit);
                                return true;
                            case R.id.unlike_song:
                                song1 = MediaLibrary.findSongByExternalId(item.getId());
                                song1 = (song1 != null && song1.album != null) ? song1 :
                                        MediaLibrary.syncSongAndAlbum(item, context);
                                sql = "update Song set IsLiked = 0 where Id = " + song1.getId();
                                SQLiteUtils.execSql(sql);
                                //Save Audit Data for song unlike
                                audit = new Audit();
                                audit.type = "SODL";
                                audit.value1 = String.valueOf(song1.externalId);
                                audit.value2 = String.valueOf(song1.downloaded == 1);
                                MediaLibrary.saveAudit(audit);
                                return true;
                            case R.id.play_next:
                                ActiveAndroid.beginTransaction();
                                Song songDbRecord = MediaLibrary.findSongByExternalId(item.getId());
                                songDbRecord = (songDbRecord != null && songDbRecord.album != null) ? songDbRecord :
                                        MediaLibrary.syncSongAndAlbum(item, context);
                                // Same steps as queue_song except for the first boolean passed to
                                // addSongToCurrentPlaylist; this path also updates the floating
                                // player's visibility.
                                MediaLibrary.addSongToCurrentPlaylist(songDbRecord, false, false);
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();
                                MusicFloater.updateVisibility(context, parentView.findViewById(R.id.albumContainer), R.id.main_content);
                                MessageConfig appMessages = new MessageConfig();
                                appMessages.severity = MessageConfig.MessageType.Info;
                                appMessages.messageId = R.string.play_next;
                                // Posts an Info message with the string resource id for another
                                // component to show to the user.
                                EventBus.getDefault().post(appMessages);
                                return true;
                            case R.id.queue_song:
                                ActiveAndroid.beginTransaction();
                                Song songDbRecord1 = MediaLibrary.findSongByExternalId(item.getId());
                                songDbRecord1 = (songDbRecord1 != null && songDbRecord1.album != null) ? songDbRecord1 :
                                        MediaLibrary.syncSongAndAlbum(item, context);
                                MediaLibrary.addSongToCurrentPlaylist(songDbRecord1, true, false);
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();
                                MessageConfig appMessages1 = new MessageConfig();
                                appMessages1.severity = MessageConfig.MessageType.Info;
                                appMessages1.messageId = R.string.add_to_queue;
                                EventBus.getDefault().post(appMessages1);
                                return true;
                            case R.id.share:
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                String shareBody = item.getTitle();
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                                // The slug lowercases the title and turns spaces into underscores,
                                // e.g. "Blue Sky" gives "blue_sky", placed after "sg" plus the
                                // item id.
                                String titleSlug = shareBody.replaceAll(" ","_").toLowerCase();
                                shareBody = "Listen to the song \"" + shareBody + "\" from \"" + item.getAlbumName()+"\" on tunebox music.";
                                shareBody += " http://tunebox.example/share/sg" + item.getId()+ "/"+titleSlug;
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                context.startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                                return true;
                            case R.id.song_info:
                                // An unsaved Song carrying only the title and external id is
                                // passed to the info screen; the database is not read.
                                Song songDbRecord2 = new Song();
                                songDbRecord2.title = item.getTitle();
                                songDbRecord2.externalId = item.getId();

                                SongInfoFragment songInfoFragment = new SongInfoFragment();
                                songInfoFragment.setSong(songDbRecord2);
                                ((FragmentActivity) context)
                                        .getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit)
                                        .replace(R.id.container, songInfoFragment).addToBackStack("pstack").commit();
                                return true;
                            case R.id.delete_song:
                                // Reached only when the menu kept delete, that is when the
                                // snapshot held a downloaded song. The record is reloaded by id,
                                // and only its downloaded flag is reset and saved.
                                Song dbSong1 = MediaLibrary.findSongByExternalId(item.getId());
                                dbSong1 = Song.load(Song.class, dbSong1.getId());
                                dbSong1.downloaded = 0;
                                dbSong1.save();

                                //Save Audit Data for Delete Song
                                Audit auditd = new Audit();
                                auditd.type = "SODE";
                                auditd.value1 = String.valueOf(dbSong1.externalId);
                                MediaLibrary.saveAudit(auditd);

                                // Only the icon is reset here; the row's click handlers and
                                // songsById stay as they were.
                                holder2.downloadButton.setImageResource(R.drawable.download_black);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Returns the album for new song records. A non-null result is cached, so every later call
     * returns that album. For "A", "S" and "AR" a given album is used as is; otherwise one is
     * saved from the matching source. Example: listType "S" with album null saves an album from
     * playlistSource. Any other listType uses album as given, even null, and a null result is not
     * cached.
     */
    private Album resolveAlbum(){
        //1. Check for the cached value
        if(cachedAlbum != null) return cachedAlbum;
        // 2. Check for the album list type and save the album if missing
        if(listType.equals("A")) {
            //Album
            if(album != null) {
                cachedAlbum = album;
            }
            else {
                cachedAlbum = MediaLibrary.saveAlbum(albumSource, context.getApplicationContext());
            }
        }else if(listType.equals("S")){
            //Playlist
            if(album != null) {
                cachedAlbum = album;
            }
            else {
                cachedAlbum = MediaLibrary.saveAlbumFromCollection(playlistSource, context.getApplicationContext());
            }
        }else if(listType.equals("AR")){
            //Artist
            if(album != null) {
                cachedAlbum = album;
            }
            else {
                cachedAlbum = MediaLibrary.saveArtistAlbum(artistSource, context.getApplicationContext());
            }
        }
        else{
            cachedAlbum = album;
        }
        return cachedAlbum;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids never tell rows apart.
        return 0;
    }

    /**
     * Holds the row's views, found once per inflated layout and reused when RecyclerView recycles
     * the row.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        protected TextView titleView;
        protected TextView artistView;
        protected ImageButton playButton;
        protected ImageButton downloadButton;
        ImageButton menuButton;
        ImageView artView;
        protected ProgressBar progressBar;

        public SongViewHolder(View v) {
            super(v);
            titleView =  (TextView) v.findViewById(R.id.firstLine);
            artistView = (TextView) v.findViewById(R.id.secondLine);
            playButton = (ImageButton) v.findViewById(R.id.btnplay);
            downloadButton = (ImageButton) v.findViewById(R.id.btndownload);
            menuButton = (ImageButton) v.findViewById(R.id.context_menu);
            artView = (ImageView) v.findViewById(R.id.songart);
            itemView= v;
            // The holder's progressBar is the dwnWait bar; the dwnProgress view is looked up from
            // itemView during binding.
            progressBar = (ProgressBar) itemView.findViewById(R.id.dwnWait);
        }

    }
}
