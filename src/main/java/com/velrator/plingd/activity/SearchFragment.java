/*
 * Shows offline search results for the query set through setQuery, as up to three sections of
 * album and song rows built from MediaLibrary searches. onCreateView inflates the layout and
 * builds the sections once; later calls reuse the same rootView, so the rows reflect the query
 * held at first creation. Each song row wires a play button and a context menu for queueing,
 * liking, deleting, sharing and details, and each section gets a see-all link that passes the
 * query and a type to SearchSeeAllFragment. While the fragment is resumed, a local broadcast
 * receiver bound to rootView listens for download progress.
 */
package com.velrator.plingd.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.receivers.DownloadProgressReceiver;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * rootView is not declared here and is used unqualified, so it comes from BaseFragment; the whole
 * screen hangs off it.
 */
public class SearchFragment extends BaseFragment {
    private String title = "Search";

    /**
     * Container that receives one inflated section view per non-empty result list, in the order
     * showResults adds them.
     */
    private LinearLayout resultsLayout;

    TextView offlineSearchText;

    /**
     * Search text read by showResults and by every see-all click; it must be set before the view
     * is first created, because the sections are built only then.
     */
    String query = "";

    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause; it stays null
     * until the first resume.
     */
    private DownloadProgressReceiver downloadReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its results are built only on the first call; when the fragment returns
        // from the back stack, the saved rootView is returned as is, with the rows already built.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_main, container, false);
            resultsLayout = (LinearLayout) rootView.findViewById(R.id.search_ll);
            offlineSearchText = (TextView) rootView.findViewById(R.id.offline_search);
            offlineSearchText.setVisibility(View.VISIBLE);
            showResults();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the layout root to be a RelativeLayout; the floating player is
        // attached to it with the results scroll view passed alongside.
        MusicFloater.attachFloater(getActivity(), (RelativeLayout) rootView,getFragmentManager(),
                rootView.findViewById(R.id.search_scroll));

        // Only the download-info action in the default category is received, and through
        // LocalBroadcastManager, so only broadcasts sent inside this app's process arrive.
        IntentFilter progressFilter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a fresh receiver here and unregistering it in onPause keeps one registration
        // per resumed period.
        downloadReceiver = new DownloadProgressReceiver(rootView);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver,
                progressFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before any resume; the field keeps the old receiver
        // afterwards, and the next onResume replaces it.
        if (downloadReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Builds the result sections in the fixed order albums, lyrics,
     * songs; an empty list adds no section. It runs through runOnUiThread, so all three searches
     * also run on the UI thread.
     */
    private void showResults() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The generic no-results text is hidden up front; the offline variant is shown
                // below instead when nothing matches.
                rootView.findViewById(R.id.no_results_text).setVisibility(View.GONE);
                List<Album> albumResults = MediaLibrary.searchAlbumsByName(query);
                if (albumResults.size() != 0) {
                    addAlbumSection(MediaLibrary.searchAlbumsByName(query), R.string.search_title_albums, true);
                }

                List<Song> lyricResults = MediaLibrary.searchSongsByLyrics(query);
                if (lyricResults.size() != 0) {
                    addSongSection(MediaLibrary.searchSongsByLyrics(query), R.string.search_title_lyrics);
                }

                List<Song> songResults = MediaLibrary.searchSongsByTitle(query);
                if (songResults.size() != 0) {
                    addSongSection(MediaLibrary.searchSongsByTitle(query), R.string.search_title_songs);
                }

                // The loading indicator and scroll view switch only after every section is added
                // inside this one runnable, so the list appears with all its sections at once.
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                rootView.findViewById(R.id.search_scroll).setVisibility(View.VISIBLE);
                // The offline no-results message appears only when all three searches are empty;
                // for example, 0 albums, 2 lyric hits and 0 title hits leaves it hidden.
                if (MediaLibrary.searchAlbumsByName(query).size() == 0 && MediaLibrary.searchSongsByLyrics(query).size() == 0 &&
                        MediaLibrary.searchSongsByTitle(query).size() == 0) {

                    rootView.findViewById(R.id.no_results_offline).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Inflates one search section, adds a clickable row per album with its name and cover art, and
     * appends the section to resultsLayout.
     */
    private void addAlbumSection(List<Album> albumList, int sectionHeaderResId, boolean albumList1) {
        // Each section's see-all link opens the online search of the section's category.
        View section = View.inflate(getContext(), R.layout.searchsection, null);
        LinearLayout internalLL = (LinearLayout)section.findViewById(R.id.search_item_ll);
        final TextView sectionHeaderText = (TextView)section.findViewById(R.id.section_header);
        sectionHeaderText.setText(sectionHeaderResId);

        final View seeAll = section.findViewById(R.id.seeall_link);
        seeAll.setOnClickListener(seeAllListener("ALBUM"));

        try {
            for (final Album album : albumList) {

                RelativeLayout albumLayout = (RelativeLayout) View.inflate(getActivity(),
                        R.layout.albumlistlayout, null);

                // The view id is the album's external id narrowed to int.
                albumLayout.setId((int) album.externalId);

                TextView albumTitle = (TextView) albumLayout.findViewById(R.id.firstLine);
                albumTitle.setText(album.name);

                ImageView albumArt = (ImageView) albumLayout.findViewById(R.id.albumart);

                // Picasso loads the cover asynchronously and shows the preload image until the art
                // URL arrives.
                com.squareup.picasso.Picasso.with(getContext())
                        .load(album.artUrl)
                        .placeholder(R.drawable.preloadimage)
                        .into(albumArt);

                albumLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping a row replaces the main container with the album's song list,
                        // given its external id and album type, and pushes the change onto the
                        // back stack under pstack so Back returns here.
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        AlbumSongsFragment albumSongsFragment = new AlbumSongsFragment();
                        albumSongsFragment.setAlbum(album.externalId,album.albumType);
                        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                        transaction.replace(R.id.container, albumSongsFragment);
                        transaction.addToBackStack("pstack");
                        transaction.commit();
                    }
                });

                internalLL.addView(albumLayout);
            }
        } catch (Exception ex) {
            // a row that fails to build ends the section with the rows added so far
        }
        resultsLayout.addView(section);
    }

    private void addSongSection(List<Song> songs,int sectionHeaderResId) {
        View section = View.inflate(getContext(),R.layout.searchsection, null);
        LinearLayout internalLL = (LinearLayout)section.findViewById(R.id.search_item_ll);
        final TextView sectionHeaderText = (TextView)section.findViewById(R.id.section_header);
        sectionHeaderText.setText(sectionHeaderResId);
        // A subList over the full range is a view backed by songs, so the delete action's removal
        // reaches the caller's list too; the listeners below capture this view.
        final List<Song> songResults =  songs.subList(0, songs.size());
        final View seeAll = section.findViewById(R.id.seeall_link);
        // The section type follows the header: the lyrics header gives LYRICS, and any other
        // header, such as the songs title, gives SONG.
        seeAll.setOnClickListener(seeAllListener(sectionHeaderResId == R.string.search_title_lyrics ? "LYRICS" : "SONG"));


        for (final Song song : songResults) {

            final RelativeLayout row = (RelativeLayout) View.inflate(getActivity(),R.layout.songlistlayout, null);
            // This id, the song's external id narrowed to int, is how the delete action finds and
            // hides the row again.
            row.setId((int) song.externalId);

            TextView songTitle = (TextView) row.findViewById(R.id.firstLine);
            songTitle.setText(song.title);

            TextView albumTitle = (TextView) row.findViewById(R.id.secondLine);
            // Both this line and the art URL below read song.album, so every result song needs its
            // album set.
            albumTitle.setText(song.album.name);

            ImageView songArt = (ImageView) row.findViewById(R.id.songart);

            com.squareup.picasso.Picasso.with(getContext())
                    .load(song.album.artUrl)
                    .placeholder(R.drawable.preloadimage)
                    .into(songArt);

            ImageButton playButton = (ImageButton) row.findViewById(R.id.btnplay);
            ImageButton downloadButton = (ImageButton) row.findViewById(R.id.btndownload);
            ImageButton contextMenu = (ImageButton) row.findViewById(R.id.context_menu);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row flashes in the pressed colour; the zero-delay timer task posts the
                    // reset to white back to the UI thread, so the highlight lasts only until that
                    // runnable runs.
                    row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.pressed));

                    Timer timer = new Timer();

                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
                                }
                            });
                        }
                    };


                    timer.schedule(timerTask, 0);

                    // The playlist change is wrapped in an ActiveAndroid transaction and committed
                    // before the service is started with the PLAYLIST action.
                    ActiveAndroid.beginTransaction();
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
                    intent.setAction("com.velrator.PLAYLIST");

                    getActivity().startService(intent);
                }
            });

            // Every row in these offline results shows the completed-download icon, and the
            // download button gets no listener.
            downloadButton.setImageResource(R.drawable.downloadcomplete);

            contextMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(),v);

                    // The liked state is re-read from the database by external id each time the
                    // menu opens, rather than taken from the in-memory song.
                    Song likedSong = new Select().from(Song.class).where("ExternalId = ?", song.externalId).executeSingle();

                    popup.getMenuInflater().inflate(R.menu.context_menu_mysongs, popup.getMenu());
                    // Only one of like and unlike stays in the menu: a stored song with liked set
                    // to true keeps unlike, while a missing row or liked set to false keeps like.
                    if (likedSong != null && likedSong.liked)
                    {
                        popup.getMenu().removeItem(R.id.like_song);
                    }
                    else {
                        popup.getMenu().removeItem(R.id.unlike_song);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.play_next: {
                                    // This follows the same transaction pattern as play, with
                                    // different addSongToCurrentPlaylist flags, and then posts an
                                    // Info message event on the default EventBus.
                                    ActiveAndroid.beginTransaction();

                                    MediaLibrary.addSongToCurrentPlaylist(song, false, false);

                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();

                                    MessageConfig messageConfig = new MessageConfig();
                                    messageConfig.severity = MessageConfig.MessageType.Info;
                                    messageConfig.messageId = R.string.play_next;
                                    EventBus.getDefault().post(messageConfig);

                                    return true;
                                }
                                case R.id.queue_song: {
                                    ActiveAndroid.beginTransaction();

                                    MediaLibrary.addSongToCurrentPlaylist(song, true, false);

                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();

                                    MessageConfig messageConfig = new MessageConfig();
                                    messageConfig.severity = MessageConfig.MessageType.Info;
                                    messageConfig.messageId = R.string.add_to_queue;
                                    EventBus.getDefault().post(messageConfig);

                                    return true;
                                }
                                case R.id.add_to_playlist: {

                                    ActiveAndroid.beginTransaction();

                                    ActiveAndroid.setTransactionSuccessful();
                                    ActiveAndroid.endTransaction();

                                    // Opens the add-to-playlist dialog for this song on the
                                    // activity's framework fragment manager, with album as its
                                    // source.
                                    AddToPlaylistDialog newFragment = new AddToPlaylistDialog();
                                    newFragment.setSource("album");
                                    newFragment.setSong(song);
                                    newFragment.show(getActivity().getFragmentManager(), "");
                                    return true;
                                }
                                case R.id.like_song: {
                                    // Updates the in-memory song and saves it, then records an
                                    // audit entry holding the external id and whether downloaded
                                    // equals 1; unlike mirrors this with its own type.
                                    song.liked = true;
                                    song.save();

                                    Audit audit = new Audit();
                                    audit.type = "SONL";
                                    audit.value1 = String.valueOf(song.externalId);
                                    audit.value2 = String.valueOf(song.downloaded == 1);
                                    MediaLibrary.saveAudit(audit);

                                    return true;
                                }
                                case R.id.unlike_song: {
                                    song.liked = false;
                                    song.save();

                                    Audit audit = new Audit();
                                    audit.type = "SODL";
                                    audit.value1 = String.valueOf(song.externalId);
                                    audit.value2 = String.valueOf(song.downloaded == 1);
                                    MediaLibrary.saveAudit(audit);

                                    return true;
                                }
                                case R.id.delete_song: {
                                    // Reloads the song by its database id and marks it as not
                                    // downloaded; the row is then hidden by its external-id view
                                    // id and dropped from songResults.
                                    Song deleted = Song.load(Song.class, song.getId());
                                    deleted.downloaded = 0;
                                    deleted.save();

                                    Audit audit = new Audit();
                                    audit.type = "SODE";
                                    audit.value1 = String.valueOf(deleted.externalId);
                                    MediaLibrary.saveAudit(audit);

                                    rootView.findViewById((int) deleted.externalId).setVisibility(View.GONE);
                                    songResults.remove(song);

                                    // When the section's last song has been deleted, the back
                                    // stack is popped with the inclusive flag.
                                    if (songResults.size() == 0)
                                    {
                                        getFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }

                                    return true;
                                }
                                case R.id.share:
                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType(getString(R.string.contenttype_text_plain));

                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                                    String songTitle = song.title;
                                    // The share slug is the lowercased title with spaces turned
                                    // into underscores, so Blue Sky becomes blue_sky, appended
                                    // after the external id.
                                    songTitle = songTitle.replaceAll(" ","_").toLowerCase();
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "Listen to the song\""
                                            + song.title + "\" from \"" + song.album.name + "\" on songlark music. " +
                                            "http://songlark.example/share/sg" + song.externalId + "/" + songTitle);
                                    startActivity(Intent.createChooser(intent, "Share URL"));
                                    return true;
                                case R.id.song_info:
                                    // Opens the song details screen the same way rows open album
                                    // screens, on the back stack under pstack.
                                    SongInfoFragment fragment = new SongInfoFragment();
                                    fragment.setSong(song);
                                    getFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit)
                                            .replace(R.id.container, fragment)
                                            .addToBackStack("pstack")
                                            .commit();

                                    return true;
                                // Returning false for unknown items reports them as not handled
                                // here.
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
            });

            internalLL.addView(row);

        }

        resultsLayout.addView(section);
    }

    /**
     * Builds the see-all click handler for one section type; query is read when the link is
     * clicked, not when the listener is created, and the new fragment is tagged search2.
     */
    private View.OnClickListener seeAllListener(final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchSeeAllFragment seeAllFragment = new SearchSeeAllFragment();
                seeAllFragment.setSearch(query, type);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit)
                        .replace(R.id.container, seeAllFragment, "search2")
                        .addToBackStack("pstack")
                        .commit();
            }
        };
    }

    /**
     * Call this before the view is first created; later calls change what see-all links search for
     * but not the sections already built.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
