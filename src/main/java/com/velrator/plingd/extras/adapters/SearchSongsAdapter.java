/*
 * Shows a paged list of song search results, with one row per MediaItem showing title, album name,
 * cover art, and play, download and menu buttons. The constructor loads a map of stored Song
 * records keyed by external id once. getView reads that map to pick each row's download control
 * state, and only the delete action writes back to it. Each action saves the item's album and song
 * to the ActiveAndroid database, then passes work to MusicPlayerService, DownloadService, a
 * playlist dialog or a fragment. Results of menu actions are announced as MessageConfig events on
 * EventBus.
 */
package com.velrator.plingd.extras.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AddToPlaylistDialog;
import com.velrator.plingd.activity.SongInfoFragment;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class SearchSongsAdapter extends com.paging.listview.PagingBaseAdapter<MediaItem> {

    private Context context;
    /**
     * Stored songs keyed by external id, loaded in the constructor. Rows read it for download
     * state and the menu reads it to decide whether delete is offered. Only the delete action
     * updates it afterwards.
     */
    HashMap<Long, Song> songs = null;

    /**
     * The view passed to MusicFloater.updateVisibility after a "play next" action.
     */
    private View rootView;

    /**
     * The play button and several menu actions cast context to Activity or FragmentActivity, so a
     * plain Context only works until one of those handlers runs.
     */
    public SearchSongsAdapter(Context c, String source, View v){
        this.context = c;
        this.songs = MediaLibrary.getSongsByExternalId();
        this.rootView = v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            final MediaItem mi = items.get(position);
            // A fresh row is inflated on every call and convertView is not reused. The row is
            // final so the click handlers below can change its background and child views.
            final RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.songlistlayout, null);
            // The long id is narrowed to int, so an id outside the int range keeps only its low 32
            // bits as the view id.
            layout.setId((int)mi.getId());
            TextView firsttxt = (TextView) layout.findViewById(R.id.firstLine);
            firsttxt.setText(mi.getTitle());
            TextView secondtxt = (TextView) layout.findViewById(R.id.secondLine);
            secondtxt.setText(mi.getAlbumName());
            ImageView imageview = (ImageView) layout.findViewById(R.id.songart);
            Picasso.with(context)
                    .load(mi.getArtS())
                    .placeholder(R.drawable.preloadimage)
                    .into(imageview);

            final ImageButton playbutton = (ImageButton) layout.findViewById(R.id.btnplay);
            final ImageButton downloadbutton = (ImageButton) layout.findViewById(R.id.btndownload);
            final ImageButton menuButton = (ImageButton) layout.findViewById(R.id.context_menu);
            playbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row flashes the pressed colour. The timer task runs on a background
                    // timer thread even with delay 0, so the reset to white is posted back through
                    // runOnUiThread, which needs context to be an Activity.
                    layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.pressed));
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
                                }
                            });
                        }
                    }, 0);

                    // The album record is built from the item's own fields, including both art
                    // sizes on this path.
                    AlbumItem album = new AlbumItem();
                    album.setId(mi.getAlbumId()); album.setArtS(mi.getArtS()); album.setArtB(mi.getArtB());
                    album.setName(mi.getAlbumName());

                    // saveAlbum returns the stored Album, and queueSongFromApi links the song to
                    // it. Both writes commit together when the transaction is marked successful.
                    ActiveAndroid.beginTransaction();
                    Album a = MediaLibrary.saveAlbum(album, context);
                    MediaLibrary.queueSongFromApi(mi, a, context);
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    //Start intent and add as a playlist and add the current item.
                    Intent startIntent = new Intent(context, MusicPlayerService.class);
                    // The service intent carries only the action and no song extra, and it is sent
                    // after the transaction has ended.
                    startIntent.setAction("com.velrator.PLAYLIST");
                    context.startService(startIntent);

                }
            });

            // downloaded 1 shows the completed icon. Status -2 shows the waiting indicator
            // with cancel handlers. No map entry or any other status shows the download button.
            if (songs.get(mi.getId())!=null && songs.get(mi.getId()).downloaded == 1) {
                downloadbutton.setImageResource(R.drawable.downloadcomplete);
            }
            else if (songs.get(mi.getId())!=null && songs.get(mi.getId()).downloaded == -2) {
                downloadbutton.setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
                // Cancel on a waiting row goes through either the progress view or the waiting
                // view, and both carry the same logic. The song is re-read from the database
                // instead of the map, so cancel only acts if the stored status is still -2 at tap
                // time; otherwise the tap does nothing.
                layout.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent is built before the check but is only sent when the song is
                        // found with status -2.
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("com.velrator.DWN_CANCEL");
                        Song s = new Select().from(Song.class).where("ExternalId = ?", mi.getId()).executeSingle();
                        if (s != null && s.downloaded == -2) {
                            // The row returns to its idle look, with the download button visible
                            // and the progress, waiting and placeholder views hidden, before the
                            // service is told to cancel.
                            v.setVisibility(View.INVISIBLE);
                            layout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                            layout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                            // DownloadService gets the song's external id under
                            // "com.velrator.SONGEID".
                            intent.putExtra("com.velrator.SONGEID", s.externalId);
                            context.startService(intent);
                        }
                    }
                });
                // Same cancel logic as the progress view; only the order of the visibility calls
                // differs.
                layout.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("com.velrator.DWN_CANCEL");
                        Song s = new Select().from(Song.class).where("ExternalId = ?", mi.getId()).executeSingle();
                        if (s != null && s.downloaded == -2) {
                            v.setVisibility(View.INVISIBLE);
                            layout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                            layout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                            intent.putExtra("com.velrator.SONGEID", s.externalId);
                            context.startService(intent);
                        }
                    }
                });
            }
            else {
                // The album and song are saved first, so the song exists in the database before it
                // is queued. Only then are the row's controls switched to the waiting state. The
                // transaction ends even when saving throws; the error is printed.
                downloadbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        try {
                            AlbumItem album = new AlbumItem();
                            // Only the small art is set here, unlike the play path, which also
                            // sets the large art.
                            album.setId(mi.getAlbumId()); album.setArtS(mi.getArtS());
                            album.setName(mi.getAlbumName());

                            ActiveAndroid.beginTransaction();
                            Song s;
                            try {
                                Album a = MediaLibrary.saveAlbum(album, context);
                                // syncSong returns the stored Song, which is then used for
                                // resetDownloadState.
                                s = MediaLibrary.syncSong(mi, a, context);
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }


                            // The row switches to the waiting look only after the database writes
                            // have finished; if they throw, the catch below leaves the row
                            // unchanged.
                            layout.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);

                            // The song record is updated before DWN_START is sent, and that intent
                            // carries no song extra.
                            MediaLibrary.resetDownloadState(s);
                            Log.d("SSADAP", "Download added to queue :");

                            Intent intent = new Intent(context, DownloadService.class);
                            intent.setAction("com.velrator.DWN_START");
                            context.startService(intent);

                            // A row that began in the idle state has no cancel handlers yet, so
                            // they are attached here once the download has been queued. They run
                            // the same database check as the handlers on rows that were already
                            // waiting.
                            layout.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, DownloadService.class);
                                    intent.setAction("com.velrator.DWN_CANCEL");
                                    Song s = new Select().from(Song.class).where("ExternalId = ?", mi.getId()).executeSingle();
                                    if (s != null && s.downloaded == -2) {
                                        v.setVisibility(View.INVISIBLE);
                                        layout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                        layout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                        layout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                        intent.putExtra("com.velrator.SONGEID", s.externalId);
                                        context.startService(intent);
                                    }
                                }
                            });
                            layout.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This handler builds its intent from the application context,
                                    // unlike the others, but sends it through the same context.
                                    Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
                                    intent.setAction("com.velrator.DWN_CANCEL");
                                    Song s = new Select().from(Song.class).where("ExternalId = ?", mi.getId()).executeSingle();
                                    if (s != null && s.downloaded == -2) {
                                        v.setVisibility(View.INVISIBLE);
                                        layout.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                                        layout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                                        layout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                                        intent.putExtra("com.velrator.SONGEID", s.externalId);
                                        context.startService(intent);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            // Any exception from saving, syncing or starting the service is
                            // printed, and the click then does nothing more.
                            e.printStackTrace();
                        }

                    }
                });



            }

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new menu is built on each tap and trimmed to match the song's current
                    // state.
                    final PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.getMenuInflater().inflate(R.menu.context_menu, popupMenu.getMenu());

                    // The liked state comes from a fresh database query, while delete visibility
                    // comes from the cached map. For example, a song missing from the map or
                    // stored with downloaded 0 gets no delete item, and a song with downloaded 1
                    // or -2 keeps it.
                    final Song s2 = new Select().from(Song.class).where("ExternalId = ?", mi.getId()).executeSingle();

                    if (s2 != null && s2.liked) {
                        popupMenu.getMenu().removeItem(R.id.like_song);
                    }
                    else {
                        popupMenu.getMenu().removeItem(R.id.unlike_song);
                    }
                    if (songs.get(mi.getId()) == null) {
                        popupMenu.getMenu().removeItem(R.id.delete_song);
                    }
                    else if (songs.get(mi.getId()).downloaded == 0) {
                        popupMenu.getMenu().removeItem(R.id.delete_song);
                    }
                    // The album for the menu actions is built once per menu, with small art only.
                    final AlbumItem album2 = new AlbumItem();
                    album2.setId(mi.getAlbumId());
                    album2.setArtS(mi.getArtS());
                    album2.setName(mi.getAlbumName());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Song s;
                            Audit a;
                            Album alb;
                            switch (item.getItemId()) {
                                // The song is stored before the dialog opens so the dialog gets a
                                // saved Song. The source is set to "album", and the dialog is
                                // shown on the activity's platform fragment manager.
                                case R.id.add_to_playlist:
                                    ActiveAndroid.beginTransaction();
                                    Album al = MediaLibrary.saveAlbum(album2, context);
                                    s = MediaLibrary.syncSong(mi, al, context);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    AddToPlaylistDialog playlistDialog = new AddToPlaylistDialog();
                                    playlistDialog.setSource("album");
                                    playlistDialog.setSong(s);
                                    playlistDialog.show(((Activity) context).getFragmentManager(), "");
                                    return true;
                                case R.id.like_song:
                                    // syncSong returns the stored record, which is then flagged
                                    // and saved. The audit detail is "true" only when
                                    // downloaded is 1.
                                    al = MediaLibrary.saveAlbum(album2, context);
                                    s = MediaLibrary.syncSong(mi, al, context);
                                    s.liked = true;
                                    s.save();
                                    a = new Audit();
                                    a.type = "SONL";
                                    a.value1 = String.valueOf(s.externalId);
                                    a.value2 = String.valueOf((s.downloaded == 1 ? true : false));
                                    MediaLibrary.saveAudit(a);
                                    return true;
                                case R.id.unlike_song:
                                    // Mirrors the like action, with liked set to false and audit
                                    // type "SODL". Neither action uses a transaction.
                                    al = MediaLibrary.saveAlbum(album2, context);
                                    s = MediaLibrary.syncSong(mi, al, context);
                                    s.liked = false;
                                    s.save();
                                    a = new Audit();
                                    a.type = "SODL";
                                    a.value1 = String.valueOf(s.externalId);
                                    a.value2 = String.valueOf((s.downloaded == 1 ? true : false));
                                    MediaLibrary.saveAudit(a);
                                    return true;
                                case R.id.delete_song:
                                    // Mark the stored song as no longer downloaded
                                    Song s2 = Song.load(Song.class, MediaLibrary.findSongByExternalId(mi.getId()).getId());
                                    s2.downloaded = 0;
                                    s2.save();
                                    a = new Audit();
                                    a.type = "SODE";
                                    a.value1 = String.valueOf(s2.externalId);
                                    MediaLibrary.saveAudit(a);
                                    // The row's icon and the song map follow the new state.
                                    downloadbutton.setImageResource(R.drawable.download_black);
                                    // With downloaded now 0 in the map, the next time this menu
                                    // opens it leaves out delete.
                                    songs.put(mi.getId(), s2);
                                    return true;
                                case R.id.play_next:
                                    ActiveAndroid.beginTransaction();
                                    alb = MediaLibrary.saveAlbum(album2, context);
                                    // This s2 is the variable declared in the delete case, because
                                    // all cases of a switch share one scope, and it is assigned
                                    // here before use.
                                    s2 = MediaLibrary.syncSong(mi, alb, context);
                                    // The second argument to addSongToCurrentPlaylist is the only difference from
                                    // "queue song" below.
                                    MediaLibrary.addSongToCurrentPlaylist(s2, false, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    // Only "play next" updates the floating player visibility; the
                                    // queue action below does not.
                                    MusicFloater.updateVisibility(context, rootView, R.id.storelistview);
                                    MessageConfig messageConfig = new MessageConfig();
                                    messageConfig.severity = MessageConfig.MessageType.Info;
                                    messageConfig.messageId = R.string.play_next;
                                    EventBus.getDefault().post(messageConfig);
                                    return true;
                                case R.id.queue_song:
                                    ActiveAndroid.beginTransaction();
                                    alb = MediaLibrary.saveAlbum(album2, context);
                                    s2 = MediaLibrary.syncSong(mi, alb, context);
                                    // Passing true as the second argument is the only difference
                                    // from "play next" in how the song is added.
                                    MediaLibrary.addSongToCurrentPlaylist(s2, true, false);
                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();
                                    //Message inform about adding to queue
                                    messageConfig = new MessageConfig();
                                    messageConfig.severity = MessageConfig.MessageType.Info;
                                    messageConfig.messageId = R.string.add_to_queue;
                                    EventBus.getDefault().post(messageConfig);
                                    return true;
                                case R.id.song_info:
                                    // The Song is built in memory and never saved. It carries only
                                    // the title and external id that SongInfoFragment receives.
                                    Song song = new Song();
                                    song.title = mi.getTitle();
                                    song.externalId = mi.getId();
                                    SongInfoFragment songInfoFragment = new SongInfoFragment();
                                    songInfoFragment.setSong(song);
                                    // The cast again requires context to be an instance of FragmentActivity. The
                                    // transaction is added to the back stack as "pstack", so Back
                                    // returns here.
                                    FragmentTransaction i = (((FragmentActivity) context).getSupportFragmentManager().beginTransaction());
                                    i.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    i.replace(R.id.container, songInfoFragment);
                                    i.addToBackStack("pstack").commit();
                                    return true;

                                case R.id.share:
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType(context.getString(R.string.contenttype_text_plain));
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                                    // The slug lowercases the title and replaces spaces with
                                    // underscores, so "Blue Sky Song" becomes "blue_sky_song". A
                                    // null title throws here.
                                    String slug = mi.getTitle().replaceAll(" ", "_").toLowerCase();
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Listen to the song \""
                                            + mi.getTitle() + "\" from \"" + mi.getAlbumName() + "\" on tunely music. http://tunely.example/share/sg" + mi.getId() + "/" +
                                            slug);
                                    context.startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                                    return true;
                            }
                            // Ids that match no case return false, so the menu does not treat the
                            // click as handled.
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });
            // The row is returned with all its handlers attached; none of them are removed when
            // the row leaves the list.
            return layout;
        }

    }
