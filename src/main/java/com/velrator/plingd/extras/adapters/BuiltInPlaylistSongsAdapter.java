/*
 * Shows a list of songs in a RecyclerView. onCreateViewHolder inflates each row through
 * inflateViewHolder, and onBindViewHolder passes the row to bindSongView. bindSongView fills in
 * the title, artist and art, sets the download control, and wires the play, download, cancel and
 * popup-menu actions. Playback and downloads go through MediaLibrary and through intents to
 * MusicPlayerService and DownloadService. Menu actions save the Song through ActiveAndroid, record
 * an Audit and may swap fragments in the host activity, so the context must be a FragmentActivity.
 * The songs list and the downloadedSongs map are shared with the caller and read on every bind,
 * and rows are later found in rootView by the view id that bindSongView gives them.
 */
package com.velrator.plingd.extras.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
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
import com.velrator.plingd.activity.StoreTabFragment;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Holders are cast to SongViewHolder on bind, so only holders made by inflateViewHolder may reach
 * onBindViewHolder.
 */
public class BuiltInPlaylistSongsAdapter extends RecyclerView.Adapter {


    Context context;
    /**
     * The screen view that holds both the song-count label and every row. The cancel handlers and
     * showDownloadPending find a row in it by the externalId that bindSongView sets as that row's
     * id.
     */
    View rootView;
    /**
     * The same list object the caller passed in, held by reference. The unlike action's removal
     * therefore changes the caller's list too, and the replacement adapter shares it.
     */
    List<Song> songs;
    /**
     * Keyed by song externalId. The entry's downloaded field picks the download control in
     * bindSongView, and a missing key hides the delete item in the popup menu. Nothing here writes
     * to this map.
     */
    HashMap<Long, Song> downloadedSongs;
    /**
     * Opened from the application context under the name MyPrefs. It is written only when unliking
     * empties the list.
     */
    SharedPreferences preferences;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns inflateViewHolder's SongViewHolder.
        bindSongView((SongViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is passed along, but inflateViewHolder uses the same songlistlayout for every
        // type.
        return inflateViewHolder(parent, viewType);

    }



    public BuiltInPlaylistSongsAdapter(Context pContext, List<Song> songList,  HashMap<Long, Song> downloadedSong, View view, RecyclerView rv) {
        context = pContext;
        rootView = view;
        songs = songList;
        // songIds is sized once, to the list length at construction. bindSongView then fills the
        // slot at each bound position.
        this.songIds = new Long[songs.size()];
        this.downloadedSongs = downloadedSong;
        this.preferences = context.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Kept so the unlike action can give this RecyclerView a new layout manager, item animator
        // and adapter.
        recyclerView = rv;

    }
     RecyclerView recyclerView;


    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType)    {

        // Passing parent with attachToRoot false lets the layout's root params apply, while the
        // RecyclerView adds the row itself.
        View listItem = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.songlistlayout, parent, false);
        SongViewHolder viewHolder = new SongViewHolder(listItem);
        return viewHolder;
    }



    /**
     * Slot i holds the database id of songs.get(i) once row i has been bound. Slots for rows not
     * yet bound stay null.
     */
    Long[] songIds = null;

    /**
     * The whole bind runs inside one try block. Any exception stops the rest of this row's setup
     * and is only printed, so the row may keep listeners or looks from an earlier bind.
     */
    public void bindSongView(final SongViewHolder holder, final int pos) {
        try {
            final Song song = songs.get(pos);
            // The count label sits outside the row in rootView and is rewritten on every bind. One
            // song gives "1 Song" and three give "3 Songs".
            TextView textNo = (TextView) rootView.findViewById(R.id.pll_no_of_songs);
            if (songs.size() == 1) {
                textNo.setText(songs.size() + " Song");

            } else {
                textNo.setText(songs.size() + " Songs");
            }
            // Stores the database id, not the externalId, in the slot for this position.
            songIds[pos] = songs.get(pos).getId();

            // The row's view id is the externalId cast to int, which is how later handlers locate
            // this row through rootView. A value past the int range wraps, so 2147483648 becomes
            // -2147483648.
            holder.rowView.setId((int) song.externalId);
            // The tags are plain concatenations. For externalId 42 the title is tagged "SONGID42"
            // and the subtitle "SONGID242".
            holder.titleView.setTag("SONGID" + song.externalId);
            holder.subtitleView.setTag("SONGID2" + song.externalId);
            holder.titleView.setText(song.title);
            holder.subtitleView.setText(song.artist);
            // The blue highlight needs both a song held in AppSettings.CurrentSongHolder and a
            // matching externalId from MusicPlayerService. The else branch resets both colours, so
            // a recycled row drops an old highlight.
            if (AppSettings.CurrentSongHolder.get() != null && song.externalId == MusicPlayerService.getCurrentSong().externalId) {

                holder.titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,  R.color.blue));
                holder.subtitleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,  R.color.blue));
            } else {
                holder.titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,  R.color.text_dark));
                holder.subtitleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,  R.color.grey));
            }


            // A song with no album passes a null path, so Picasso only shows the placeholder.
            Picasso.with(context).load(song.album != null ? song.album.getImageUri() : null).placeholder(R.drawable.preloadimage).into(holder.artView);

            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The pressed colour is set at once. A Timer with zero delay then posts the
                    // reset to white back to the UI thread, so the flash lasts only until that
                    // runnable runs.
                    holder.rowView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.pressed));
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.rowView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
                                }
                            });
                        }
                    }, 0);
                    // The song is added to the current playlist with flags false, true before the
                    // PLAYLIST action asks MusicPlayerService to play. The menu's play-next and
                    // queue actions pass other flag pairs.
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);
                    Intent intent = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                    intent.setAction("com.velrator.PLAYLIST");
                    context.startService(intent);
                }
            });

            // Download state comes from the downloadedSongs entry. A value of 1 shows the complete
            // icon. A value of -2 shows the progress bar and lets a tap cancel. Anything else, or
            // no entry, lets the button start a download. A recycled row starts from the inflated
            // look.
            holder.downloadButton.setImageResource(R.drawable.download_black);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setOnClickListener(null);
            holder.progressBar.setVisibility(View.INVISIBLE);
            // dwnProgress is looked up through the row rather than held by the holder. It is
            // hidden here along with the progress bar so that state-2 rows start clean.
            holder.rowView.findViewById(R.id.dwnProgress).setVisibility(View.INVISIBLE);
            // The map is looked up once per check. A missing key or any downloaded value other
            // than 1 or -2 falls through to the last branch.
            if ((downloadedSongs.get(song.externalId) != null) && (downloadedSongs.get(song.externalId).downloaded) == 1) {
                holder.downloadButton.setImageResource(R.drawable.downloadcomplete);

            } else if ((downloadedSongs.get(song.externalId) != null) && (downloadedSongs.get(song.externalId).downloaded) == -2) {
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // A cancel tap re-reads the Song by ExternalId and acts only while its saved
                // downloaded value is still -2, so a download that has moved on since binding is
                // not cancelled. The row is fetched again from rootView by its externalId id
                // instead of through holder.
                holder.rowView.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent dwnIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                        dwnIntent.setAction("com.velrator.DWN_CANCEL");
                        Song songSelected = new Select().from(Song.class).where("ExternalId = ?", song.externalId).executeSingle();

                        if (songSelected != null && songSelected.downloaded == -2) {
                            View rView = rootView.findViewById((int) song.externalId);
                            view.setVisibility(View.INVISIBLE);
                            rView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                            rView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                            rView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);

                            // Cancel names the song by externalId under the SONGEID extra. The
                            // start intent carries no such extra.
                            dwnIntent.putExtra("com.velrator.SONGEID", song.externalId);
                            context.startService(dwnIntent);
                        }
                    }
                });
                // Runs the same check, row reset and cancel intent as the dwnProgress handler,
                // attached to the dwnWait progress bar that the holder also keeps as progressBar.
                holder.rowView.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        Intent dwnIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                        dwnIntent.setAction("com.velrator.DWN_CANCEL");
                        Song newsong = new Select().from(Song.class).where("ExternalId = ?", song.externalId).executeSingle();
                        if (newsong != null && newsong.downloaded == -2) {
                            view.setVisibility(View.INVISIBLE);
                            View rView = rootView.findViewById((int) song.externalId);

                            rView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                            rView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                            rView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);

                            dwnIntent.putExtra("com.velrator.SONGEID", song.externalId);
                            context.startService(dwnIntent);
                        }
                    }

                });
            } else {
                // Calls resetDownloadState on the song, switches this row to the waiting look
                // through showDownloadPending, and then sends DWN_START. The listener is cleared
                // above on every bind, so complete and in-progress rows have no tap action on this
                // button.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaLibrary.resetDownloadState(song);
                        showDownloadPending(song.externalId);
                        Intent dwnIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                        dwnIntent.setAction("com.velrator.DWN_START");
                        context.startService(dwnIntent);

                    }
                });
            }

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.getMenuInflater().inflate(R.menu.context_menu, popupMenu.getMenu());
                    // Reloads the Song by its database id so that the liked and downloaded values
                    // come from saved state rather than the list entry.
                    final Song storedSong = Song.load(Song.class, song.getId());
                    // Exactly one of like and unlike stays in the menu. A liked song keeps unlike,
                    // and every other case, including a null load, keeps like.
                    if (storedSong != null && storedSong.liked == true)
                        popupMenu.getMenu().removeItem(R.id.like_song);
                    else
                        popupMenu.getMenu().removeItem(R.id.unlike_song);
                    // Delete is offered whenever downloadedSongs has an entry for the song,
                    // whatever that entry's downloaded value.
                    if (downloadedSongs.get(storedSong.externalId) == null) {
                        popupMenu.getMenu().removeItem(R.id.delete_song);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.like_song:


                                    // Saves the liked flag and then records an Audit. value2 is
                                    // the text "true" or "false" for whether downloaded equals 1.
                                    storedSong.liked = true;
                                    storedSong.save();
                                    Audit audit12 = new Audit();
                                    audit12.type = "SONL";
                                    audit12.value1 = String.valueOf(storedSong.externalId);
                                    audit12.value2 = String.valueOf(storedSong.downloaded == 1);
                                    MediaLibrary.saveAudit(audit12);

                                    return true;

                                case R.id.unlike_song:
                                    // Besides saving and auditing, this removes the song from
                                    // songs by equals. It then installs a new adapter over the
                                    // same list with a fresh LinearLayoutManager, redrawing the
                                    // whole list instead of notifying one removal.
                                    storedSong.liked = false;
                                    storedSong.save();
                                    Audit audit = new Audit();
                                    audit.type = "SODL";
                                    audit.value1 = String.valueOf(storedSong.externalId);
                                    audit.value2 = String.valueOf(storedSong.downloaded == 1);
                                    MediaLibrary.saveAudit(audit);
                                    songs.remove(storedSong);
                                    LinearLayoutManager newlayoutManager = new LinearLayoutManager(context);
                                    recyclerView.setLayoutManager(newlayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    BuiltInPlaylistSongsAdapter newAdapter = new BuiltInPlaylistSongsAdapter(context, songs, downloadedSongs, rootView,recyclerView);
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.setHasFixedSize(false);

                                    recyclerView.setAdapter(newAdapter);

                                    // When the removal empties the list, the stored navigation
                                    // name becomes playlist and StoreTabFragment replaces the
                                    // container with no back-stack entry.
                                    if (songs.size() == 0) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("NavigationActivity.name", "playlist");
                                        editor.apply();
                                        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_in, R.anim.slide_out)
                                                .replace(R.id.container, new StoreTabFragment()).commit();
                                    }
                                    return true;

                                case R.id.add_to_playlist:
                                    AddToPlaylistDialog addplayList = new AddToPlaylistDialog();
                                    addplayList.setSource("album");
                                    addplayList.setSong(storedSong);

                                    // Shown through the platform fragment manager, while the
                                    // fragment swaps in this menu use the support manager.
                                    addplayList.show(((FragmentActivity) context).getFragmentManager(), "");

                                    return true;
                                case R.id.song_info:

                                    SongInfoFragment songInfoFragment = new SongInfoFragment();
                                    songInfoFragment.setSong(storedSong);
                                    ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                            R.anim.slide_enter, R.anim.slide_exit)
                                            .replace(R.id.container, songInfoFragment).addToBackStack("pstack").commit();
                                    // The back-stack entry pstack lets back return to this list
                                    // after song info.
                                    return true;


                                case R.id.delete_song:
                                    // Sets downloaded to 0, saves, and records an Audit holding
                                    // only the externalId. It then resets this row's icon, while
                                    // downloadedSongs and the row's listeners stay as bound until
                                    // the next bind.
                                    storedSong.downloaded = 0;
                                    storedSong.save();
                                    Audit audit2 = new Audit();
                                    audit2.type = "SODE";
                                    audit2.value1 = String.valueOf(storedSong.externalId);
                                    MediaLibrary.saveAudit(audit2);
                                    holder.downloadButton.setImageResource(R.drawable.download_black);
                                    return true;

                                case R.id.play_next:
                                    // The playlist change is wrapped in an ActiveAndroid
                                    // transaction that is marked successful before it ends. An
                                    // Info MessageConfig with the play_next string is then posted
                                    // on the default EventBus.
                                    ActiveAndroid.beginTransaction();
                                    MediaLibrary.addSongToCurrentPlaylist(storedSong, false, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    MessageConfig config2 = new MessageConfig();
                                    config2.severity = MessageConfig.MessageType.Info;
                                    config2.messageId = R.string.play_next;
                                    EventBus.getDefault().post(config2);
                                    return true;

                                case R.id.queue_song:
                                    ActiveAndroid.beginTransaction();
                                    // Same as play next, but the first flag is true and the posted
                                    // message is add_to_queue.
                                    MediaLibrary.addSongToCurrentPlaylist(storedSong, true, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    MessageConfig config = new MessageConfig();
                                    config.severity = MessageConfig.MessageType.Info;
                                    config.messageId = R.string.add_to_queue;
                                    EventBus.getDefault().post(config);
                                    return true;

                                case R.id.share:


                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType(context.getString(R.string.contenttype_text_plain));
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    String title = storedSong.title;
                                    // The slug turns spaces into underscores and then lowercases,
                                    // so "Blue Sky" becomes "blue_sky". The text names the album,
                                    // or the artist when the song has no album, and ends with a
                                    // link built from the externalId and the slug.
                                    title = title.replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to the song \"" + storedSong.title + "\" from \"" + (storedSong.album != null ? storedSong.album.name : storedSong.artist) + "\" on plingd music. http://musicshare.example/share/sg" + storedSong.externalId + "/" + title);
                                    context.startActivity(Intent.createChooser(shareIntent, "Share URL"));
                                    return true;
                                default:
                                    // Returning false leaves any other item unhandled by this
                                    // listener.
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });
        }catch (Exception e){
            // Any failure during binding is only printed. The row stays partly bound and no error
            // reaches RecyclerView.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list live, so a removal made through the unlike action is seen at
        // once.
        return songs.size();
    }


    //show that download of item ( song)is processing
    private void showDownloadPending(final long songid) {
        // Works on the row found by id in rootView rather than on a holder, so it must run after
        // bindSongView has set that id. It gives the row the same look as a bind with downloaded
        // -2.
        final View rView = rootView.findViewById((int) songid);

        rView.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
        rView.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);
        // Installs the same cancel handlers as the -2 branch of bindSongView, keyed by songid. A
        // cancel only goes out if the saved Song has reached -2.
        rView.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent dwnIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                dwnIntent.setAction("com.velrator.DWN_CANCEL");
                // songid is the long externalId captured when the download was started, not the
                // row's int id.
                Song songSelected = new Select().from(Song.class).where("ExternalId = ?", songid).executeSingle();
                if (songSelected != null && songSelected.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    rView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    rView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    rView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);


                    dwnIntent.putExtra("com.velrator.SONGEID", songid);
                    context.startService(dwnIntent);
                }
            }
        });
        rView.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                Intent dwnIntent = new Intent(context.getApplicationContext(), DownloadService.class);
                dwnIntent.setAction("com.velrator.DWN_CANCEL");
                Song songSelected = new Select().from(Song.class).where("ExternalId = ?", songid).executeSingle();
                if (songSelected != null && songSelected.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    rView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    rView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    rView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);

                    dwnIntent.putExtra("com.velrator.SONGEID", songid);
                    context.startService(dwnIntent);
                }
            }

        });


    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * Looks up each child view once when the holder is created. progressBar is the dwnWait view
     * that bindSongView and showDownloadPending also reach through rowView.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageButton playButton;
        protected ImageButton downloadButton;
        ImageButton menuButton;
        ImageView artView;
        View rowView;
        protected ProgressBar progressBar;

        public SongViewHolder(View listItem) {
            super(listItem);
            this.titleView = (TextView) listItem.findViewById(R.id.firstLine);
            this.subtitleView = (TextView) listItem.findViewById(R.id.secondLine);
            this.playButton = (ImageButton) listItem.findViewById(R.id.btnplay);
            this.downloadButton = (ImageButton) listItem.findViewById(R.id.btndownload);
            this.menuButton = (ImageButton) listItem.findViewById(R.id.context_menu);
            this.artView = (ImageView) listItem.findViewById(R.id.songart);
            this.rowView = listItem;
            this.progressBar = (ProgressBar) listItem.findViewById(R.id.dwnWait);
        }
    }

}
