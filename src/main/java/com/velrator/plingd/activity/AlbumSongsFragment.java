/*
 * Shows the songs of one album, or of all downloaded songs, in a RecyclerView under a header with
 * play-all, share, go-online and info actions. Before the view is created, a caller either calls
 * setAlbum to pick one album or calls loadDownloadedSongs to fill allSongs for the all-songs mode.
 * onCreateView fills album, songs and songIds, and the click listeners and onEvent read these
 * fields later. On a CURRENTSONG RefreshRequest, onEvent recolours song rows found by view tag so
 * that the current song stands out.
 */
package com.velrator.plingd.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.extras.adapters.AlbumSongsAdapter;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class AlbumSongsFragment extends BaseFragment {
    /** The album. */
    Album album;
    /** The songs. */
    List<Song> allSongs;
    /** The adapter. */
    AlbumSongsAdapter adapter;

    TextView albumNameText;
    RelativeLayout playAllLayout, goOnlineLayout;
    android.widget.ImageView infoButton, shareButton;
    /**
     * Set by setAlbum; when it is null, onCreateView switches to the all-songs mode and album
     * stays null.
     */
    Long albumId;
    /**
     * Passed with albumId to MediaLibrary.findAlbum to look up the album.
     */
    String albumType;
    TextView songCountText;
    /**
     * The list actually displayed: the album's downloaded songs, or allSongs when no album id is
     * set.
     */
    List<Song> songs;
    /**
     * External ids of the displayed songs in list order, used by onEvent to find each row's tagged
     * views; stays null when songs is null.
     */
    Long[] songIds = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Write index into songIds for the fill loop at the end of this method.
        int i = 0;
        rootView = inflater.inflate(R.layout.my_song_item_layout2, container, false);
        try {
            RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.mysongList);
            RelativeLayout mContainer = (RelativeLayout) rootView
                    .findViewById(R.id.mysongsitemContainer);
            View topScroll = rootView.findViewById(R.id.top_scroll);
            MusicFloater.attachFloater(getActivity(), mContainer, getFragmentManager(), topScroll);
            playAllLayout = (RelativeLayout) rootView.findViewById(R.id.playall_album_my);
            goOnlineLayout = (RelativeLayout) rootView.findViewById(R.id.go_online_my);
            infoButton = (android.widget.ImageView) rootView.findViewById(R.id.info_album_my);
            shareButton = (android.widget.ImageView) rootView.findViewById(R.id.share_album_my);
            albumNameText = (TextView) rootView.findViewById(R.id.mysongs_album_name);
            songCountText = (TextView) rootView.findViewById(R.id.mysongs_album_no_of_songs);
            if (albumId != null) {
                album = MediaLibrary.findAlbum(albumId, albumType);
                songs = MediaLibrary.getDownloadedSongs(album);
                // Only albums whose type is "A" keep the info button.
                if (!album.albumType.equals("A")) {
                    infoButton.setVisibility(View.GONE);
                }
                albumNameText.setText(album.name);
            }
            else {
                // All-songs mode: there is no album, so every album-specific action is hidden and
                // album is never used by the listeners.
                songs = allSongs;
                infoButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                goOnlineLayout.setVisibility(View.GONE);
                albumNameText.setText(R.string.all_songs);
            }
            // Hide the online actions for this download type
            if (songs != null && !songs.isEmpty() && songs.get(0).downloaded == 5) {
                goOnlineLayout.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
            }

            if (songs != null) {
                // Chooses the singular label only for exactly one song; 3 songs gives "3 Offline
                // Songs" and 0 songs gives "0 Offline Songs".
                if (songs.size() == 1) {
                    songCountText.setText(songs.size() + " Offline Song");
                }
                else {
                    songCountText.setText(songs.size() + " Offline Songs");
                }
            }

            // Builds a plain-text share message whose link has a two-letter prefix chosen by
            // albumType, followed by album.externalId and a name slug; any other type adds no
            // text, but the chooser still opens.
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType(getString(R.string.contenttype_text_plain));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                    if (album.albumType.equals("S")) {
                        // The slug replaces spaces with underscores and lower-cases the name, so
                        // "Best Of Rock" becomes "best_of_rock".
                        name = album.name.replaceAll(" ", "_").toLowerCase();
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                "Listen to songs from "
                                        + "\""
                                        + album.name
                                        + "\""
                                        + " on Melodic music."
                                        + " http://melodic.example/share/"
                                        + "ca"
                                        + album.externalId + "/"
                                        + name);
                    }
                    else if (album.albumType.equals("A")) {
                        name = album.name.replaceAll(" ", "_").toLowerCase();
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                "Listen to "
                                        + "\""
                                        + album.name
                                        + "'s"
                                        + "\""
                                        + " Hits on Melodic music." + " http://melodic.example/share/"
                                        + "ab"
                                        + album.externalId + "/"
                                        + name);
                    }
                    else if (album.albumType.equals("AR")) {
                        name = album.name.replaceAll(" ", "_").toLowerCase();
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                "Listen to " + "\"" + album.name + "\""
                                        + " on Melodic music." + " http://melodic.example/share/"
                                        + "ar"
                                        + album.externalId + "/"
                                        + name);
                    }
                    startActivity(Intent.createChooser(sendIntent, "Share URL"));
                }
            });
            playAllLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The default playlist is cleared inside an ActiveAndroid transaction, and
                    // setTransactionSuccessful must come before endTransaction or the clear is
                    // rolled back. Clearing before the append leaves the playlist holding only
                    // this list's songs.
                    ActiveAndroid.beginTransaction();
                    MediaLibrary.clearPlaylistSongs(MediaLibrary.getDefaultPlaylist());
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    if (songs != null) {
                        // The append runs outside the transaction above; with null songs the
                        // playlist is simply left empty.
                        MediaLibrary.appendSongsToPlaylist(songs);
                    }
                    Intent broadcastIntent = new Intent(getActivity().getApplicationContext(),
                            MusicPlayerService.class);
                    // The PLAYLIST action tells MusicPlayerService to start playing the rebuilt
                    // playlist; the service is started even when nothing was appended.
                    broadcastIntent.setAction("com.velrator.PLAYLIST");
                    getActivity().startService(broadcastIntent);
                }

            });

            goOnlineLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the online view of the same album and adds it to the back stack, so
                    // the back button returns to this list.
                    Album selectedAlbum = album;
                    AlbumOnlineFragment albumFragment = new AlbumOnlineFragment();
                    albumFragment.selectAlbum(selectedAlbum);

                    FragmentTransaction fragmentTransaction = getFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                            R.anim.slide_enter, R.anim.slide_exit);
                    fragmentTransaction.replace(R.id.container, albumFragment);
                    fragmentTransaction.addToBackStack("tag");
                    fragmentTransaction.commit();
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlbumInfoFragment info = new AlbumInfoFragment();
                    // Album details travel as fragment arguments, so the keys used here must match
                    // the keys the receiving fragment reads.
                    Bundle args = new Bundle();
                    args.putString("ALBUM_NAME", album.name);
                    args.putParcelable("ALBUM_IMG_URI", album.getImageUri());
                    args.putLong("ALBUM_ID", album.externalId);
                    info.setArguments(args);
                    FragmentTransaction fragmentTransaction = getFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                            R.anim.slide_enter, R.anim.slide_exit);
                    fragmentTransaction.replace(R.id.container, info);
                    fragmentTransaction.addToBackStack("pstack");
                    fragmentTransaction.commit();
                }
            });

            ImageView albumArt = (ImageView) rootView.findViewById(R.id.mysongs_albumart);

            albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (songs != null) {
                // Sized to the song count so that the loop below fills every slot.
                songIds = new Long[songs.size()];
                listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
                listView.setItemAnimator(new DefaultItemAnimator());
                // The adapter also receives albumId and the root and list views, beside the songs
                // and the album.
                adapter = new AlbumSongsAdapter(getActivity(), songs, album,
                        albumId, rootView, listView);
                listView.setNestedScrollingEnabled(false);
                listView.setHasFixedSize(false);
                listView.setAdapter(adapter);
                for (Song song : songs) {
                    songIds[i] = song.externalId;
                    i++;
                }
            }
            // In all-songs mode album is null, so a fixed library drawable is shown in place of
            // album art.
            if (album != null) {
                album.loadImage(this.getContext(), albumArt);
            }
            else {
                albumArt.setImageResource(R.drawable.my_library_music);
            }
            // Records a "MYSV" audit entry every time this view is built.
            Audit audit = new Audit();
            audit.type = "MYSV";
            MediaLibrary.saveAudit(audit);

        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter currentSongFilter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        currentSongFilter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Call before the view is created; a null albumId selects the all-songs mode.
     */
    public void setAlbum(Long albumId, String albumType) {
        this.albumId = albumId;
        this.albumType = albumType;
    }

    /**
     * Loads every Song row with IsDownloaded = 1 in ascending Id order. In all-songs mode this
     * must run before onCreateView, which copies allSongs into songs.
     */
    public void loadDownloadedSongs() {
        allSongs = new Select().from(Song.class)
                .where("IsDownloaded = ?", 1)
                .orderBy("Id ASC")
                .execute();
    }

    /**
     * For CURRENTSONG, every row in songIds is first reset to black, then the rows tagged with
     * refreshType.songId turn blue. Rows not currently laid out are
     * not found and are skipped by the null checks.
     */
    @Subscribe
    public void onEvent(RefreshRequest refreshType) {
        // Only CURRENTSONG requests are handled; any other type is ignored.
        if(refreshType.type.equals(RefreshRequest.RefreshType.CURRENTSONG)) {
            if (songIds != null) {
                for (Long songid : songIds) {
                    // Each row can carry two tagged views, "SONGID" + id and "SONGID2" + id, so
                    // these formats must match the tags the rows are given.
                    TextView songDecs1 = (TextView) rootView.findViewWithTag("SONGID" + songid);
                    TextView songDecs2 = (TextView) rootView.findViewWithTag("SONGID2" + songid);
                    if (songDecs1 != null) {
                        songDecs1.setTextColor(Color.BLACK);
                    }
                    if (songDecs2 != null) {
                        songDecs2.setTextColor(Color.BLACK);
                    }
                }
            }
            // The highlight runs even when songIds is null, because the target row is found by
            // refreshType.songId alone.
            TextView songDecs1 = (TextView) rootView.findViewWithTag("SONGID" + refreshType.songId);
            TextView songDecs2 = (TextView) rootView.findViewWithTag("SONGID2" + refreshType.songId);
            if (songDecs1 != null) {
                songDecs1.setTextColor(ContextCompat.getColor(getContext(),R.color.blue));
            }
            if (songDecs2 != null) {
                songDecs2.setTextColor(ContextCompat.getColor(getContext(),R.color.blue));
            }
        }
    }

}
