/*
 * Shows one category of search results (albums, playlists, songs, lyric matches or artists) as a
 * paged list, and marks the songs already saved on the device. setSearch must supply the query and
 * category before the view is created. onCreateView then picks the adapter and header from the
 * category and hooks the list's load-more callback to SearchTask. SearchTask posts the request and
 * passes the parsed response to showResults, which adds it to the list on the UI thread and stops
 * paging on a null, empty or short page. On each resume the fragment registers a download-progress
 * receiver, which onPause unregisters, and switches the download buttons of locally stored songs
 * to the completed image.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.extras.adapters.ArtistListAdapter;
import com.velrator.plingd.extras.adapters.SearchResultAdapter;
import com.velrator.plingd.extras.adapters.SearchSongsAdapter;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.model.SearchRequest;
import com.velrator.plingd.model.SearchRS;
import com.velrator.plingd.receivers.DownloadProgressReceiver;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchSeeAllFragment extends BaseFragment {
    /**
     * Category code sent as the request's c field and matched by both the adapter switch and
     * showResults. It must be one of ALBUM, PLAYLIST, SONG, LYRICS or ARTIST for a list to be set
     * up.
     */
    private String type;
    private String query;
    LayoutInflater inflater;
    PagingListView listView;
    DownloadProgressReceiver downloadReceiver;
    /**
     * Last page requested. onLoadMoreItems increments it before starting a task, so the first
     * request asks for page 1.
     */
    int pageNo = 0;
    SharedPreferences preferences;
    /**
     * Songs gathered by markDownloaded from searchResult. The list is kept across resumes.
     */
    List<MediaItem> songs;
    /**
     * Latest page received, written by showResults from the background thread.
     */
    SearchRS searchResult;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The view is built only once and reused on later calls, so the adapter, the loaded rows
        // and the page count survive the fragment's view being recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_seeall, container, false);
            this.inflater = inflater;

            listView = (PagingListView) rootView.findViewById(R.id.storelistview);

            TextView header = (TextView) rootView.findViewById(R.id.section_header);
            // Switching on type throws NullPointerException if setSearch was not called first. An
            // unrecognised value leaves the list without an adapter.
            switch (type) {
                case "ALBUM":
                    listView.setAdapter(new SearchResultAdapter(getActivity(), type));
                    header.setText(R.string.search_title_albums);
                    break;
                case "PLAYLIST":
                    listView.setAdapter(new SearchResultAdapter(getActivity(), type));
                    header.setText(R.string.search_title_playlist);
                    break;
                case "SONG":
                    listView.setAdapter(new SearchSongsAdapter(getActivity(), type,rootView));
                    header.setText(R.string.search_title_songs);
                    break;
                case "LYRICS":
                    listView.setAdapter(new SearchSongsAdapter(getActivity(), type,rootView));
                    header.setText(R.string.search_title_lyrics);
                    break;
                case "ARTIST":
                    listView.setAdapter(new ArtistListAdapter(getActivity()));
                    header.setText(R.string.search_title_artist);
                    break;
            }
            // Reset here so the first load after creation asks for page 1.
            pageNo = 0;
            listView.setPagingableListener(new PagingListView.Pagingable() {
                @Override
                public void onLoadMoreItems() {
                    pageNo++;
                    // Each load-more callback starts a new task, and the three strings must follow
                    // SearchTask's order of query, type and page.
                    new SearchTask().execute(query, type, String.valueOf(pageNo));
                }
            });
            // Marks the list as able to load more. showResults clears this flag when a page ends
            // the results.
            listView.setHasMoreItems(true);
        }
        // Read on every call, even when the view is reused, because SearchTask reads the stored
        // UID from it on its background thread.
        preferences = getActivity().getApplicationContext()
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return rootView;
    }

    /**
     * Must run before the fragment's view is created. Changing the values afterwards affects only
     * later page requests, not the adapter or header already chosen in onCreateView.
     */
    public void setSearch(String query, String type) {
        this.query = query;
        this.type = type;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the floating player over the root layout, which must be a RelativeLayout, and
        // anchors it to the result list.
        MusicFloater.attachFloater(getActivity(), (RelativeLayout) rootView, getFragmentManager(),
                rootView.findViewById(R.id.storelistview));
        IntentFilter filter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is created on each resume. onPause unregisters it, so registrations stay
        // paired.
        downloadReceiver = new DownloadProgressReceiver(rootView);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
        // Runs after the receiver is registered, so rows that are already fully downloaded show
        // the completed button.
        markDownloaded();
    }


    // Marks the rows of songs that are already downloaded
    private void markDownloaded() {
        // The list is created once and then added to on every call.
        if (songs == null) {
            songs = new ArrayList<>();
        }

        // Both normal and lyric song matches are collected, whatever the current category.
        if (searchResult != null) {
            if (searchResult.getSongs() != null) {
                songs.addAll(searchResult.getSongs());
            }
            if (searchResult.getLyricSongs() != null) {
                songs.addAll(searchResult.getLyricSongs());
            }

        }
        if (songs.size() > 0) {
            // A single library lookup maps song ids to the locally stored songs. Songs missing
            // from the map are skipped.
            HashMap<Long, Song> localSongs = MediaLibrary.getSongsByIds(songs);
            for (MediaItem song : songs) {
                // Only songs whose stored downloaded value is 1 are marked. For example, a song
                // with id 42 stored with downloaded = 1 has its row looked up as view id 42.
                if (localSongs.get(song.getId()) != null && localSongs.get(song.getId()).downloaded == 1) {
                    // Relies on each list row carrying its song id as its view id. Rows that are
                    // not currently inflated are not found and are skipped.
                    View row = rootView.findViewById((int) song.getId());
                    if (row == null) continue;
                    ImageButton button = (ImageButton) row.findViewById(R.id.btndownload);
                    if (button == null) continue;
                    // Hides the progress and waiting indicators so that only the completed button
                    // remains.
                    row.findViewById(R.id.dwnProgress).setVisibility(View.GONE);
                    row.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                    button.setVisibility(View.VISIBLE);

                    button.setImageResource(R.drawable.downloadcomplete);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null only if onResume never ran, in which case there is nothing to unregister.
        if (downloadReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Called from SearchTask's background thread, so view changes are posted to the UI thread.
     * searchResult keeps only the latest page, which markDownloaded reads on the next
     * resume.
     */
    private void showResults(final SearchRS result) {
        this.searchResult = result;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Swaps the loading indicator for the list and its header on every result,
                // including a failed one.
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                rootView.findViewById(R.id.storelistview).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.search_header).setVisibility(View.VISIBLE);

                // A null result, from a failed request or an empty response, ends paging without
                // adding any items.
                if (result == null) {
                    listView.onFinishLoading(false, null);
                    listView.setHasMoreItems(false);
                    return;
                }
                // A page with fewer than 10 items is the last one
                if (type.equals("ALBUM")) {
                    // Each category reads only its own list from the response. A null list ends
                    // paging in the same way as a null result.
                    if (result.getAlbums() == null) {
                        listView.onFinishLoading(false, null);
                        listView.setHasMoreItems(false);
                    } else {
                        listView.onFinishLoading(true, result.getAlbums());
                        // Paging stops when a page size is not a multiple of 10, or the page is
                        // empty. For example, 7 items gives 7 % 10 = 3, which ends paging, while 10
                        // or 20 items keep it going.
                        if (result.getAlbums().size() % 10 != 0 || result.getAlbums().isEmpty()) {
                            listView.onFinishLoading(false, null);
                            listView.setHasMoreItems(false);
                        }
                    }
                } else if (type.equals("PLAYLIST")) {
                    if (result.getPlaylists() == null) {
                        listView.onFinishLoading(false, null);
                        listView.setHasMoreItems(false);
                    } else {
                        listView.onFinishLoading(true, result.getPlaylists());
                        if (result.getPlaylists().size() % 10 != 0 || result.getPlaylists().isEmpty()) {
                            listView.onFinishLoading(false, null);
                            listView.setHasMoreItems(false);
                        }
                    }
                } else if (type.equals("SONG")) {
                    if (result.getSongs() == null) {
                        listView.onFinishLoading(false, null);
                        listView.setHasMoreItems(false);
                    } else {
                        listView.onFinishLoading(true, result.getSongs());
                        if (result.getSongs().size() % 10 != 0 || result.getSongs().isEmpty()) {
                            listView.onFinishLoading(false, null);
                            listView.setHasMoreItems(false);
                        }
                    }
                } else if (type.equals("LYRICS")) {
                    if (result.getLyricSongs() == null) {
                        listView.onFinishLoading(false, null);
                        listView.setHasMoreItems(false);
                    } else {
                        listView.onFinishLoading(true, result.getLyricSongs());
                        if (result.getLyricSongs().size() % 10 != 0 || result.getLyricSongs().isEmpty()) {
                            listView.onFinishLoading(false, null);
                            listView.setHasMoreItems(false);
                        }
                    }
                } else if (type.equals("ARTIST")) {
                    if (result.getArtists() == null) {
                        listView.onFinishLoading(false, null);
                        listView.setHasMoreItems(false);
                    } else {
                        listView.onFinishLoading(true, result.getArtists());
                        if (result.getArtists().size() % 10 != 0 || result.getArtists().isEmpty()) {
                            listView.onFinishLoading(false, null);
                            listView.setHasMoreItems(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Params are query, type and page number as a string, in that order. Any exception is logged
     * and ends the list as a null result does.
     */
    final class SearchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {

                // The search is recorded in the local audit store before the request is sent, so
                // it is logged even when the request fails.
                Audit audit = new Audit();
                audit.type = "SERH";
                audit.value1 = params[0];
                audit.value2 = params[1];
                audit.value3 = params[2];
                MediaLibrary.saveAudit(audit);

                Gson gson = new GsonBuilder().create();
                SearchRequest searchRequest = new SearchRequest();
                // parseInt throws on a non-numeric page string, and the catch turns that into a
                // null result.
                searchRequest.setPageNo(Integer.parseInt(params[2]));
                searchRequest.setVersion("1.2");
                searchRequest.setC(params[1]);
                searchRequest.setQ(params[0]);
                // UID is null when the preference has never been written. Gson, built here without
                // serializeNulls, then leaves the field out of the JSON.
                searchRequest.setUuid(preferences.getString("UID", null));
                String json = gson.toJson(searchRequest);

                // Blocking network call, which is allowed here because doInBackground runs off the
                // UI thread.
                String storeInfo = ApiClient.postForString(getContext(), "https://streamapp.example/pds/api/searchnew", json);

                // Gson returns null for a null or empty body, and showResults treats that as a
                // failed page.
                SearchRS result = gson.fromJson(storeInfo, SearchRS.class);
                Log.e("TAG", storeInfo);
                // Called on the background thread. showResults moves the view updates to the UI
                // thread itself.
                showResults(result);
            } catch (Exception e) {
                Log.e("TAG", e.getMessage(), e);
                // Not once the screen has been left: showResults needs the activity.
                if (getActivity() != null) showResults(null);
            }
            return null;
        }
    }

}
