/*
 * Loads and shows one song's details from a server: album name and art, plus the people credited
 * on the song grouped by role. onCreateView inflates the layout, uses the song given to setSong or
 * else the shared current-song holder, binds the views and starts a FetchSongInfoTask. The task
 * posts a Gson-built request from a background thread and stores the parsed SearchGroup in
 * songDetails, then calls showSongInfo on success or showError otherwise. Both methods do their
 * view work inside runOnUiThread. Tapping album or artist entries swaps in an AlbumOnlineFragment,
 * and tapping the error views runs the fetch again.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.model.ArtistInfo;
import com.velrator.plingd.model.InfoRequest;
import com.velrator.plingd.model.SearchGroup;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

import java.util.List;

/**
 * rootView comes from BaseFragment and is assigned first in onCreateView; showError reads every
 * view through it, and showSongInfo uses the fields bound from it, so neither may run before the
 * view exists.
 */
public class SongInfoFragment extends BaseFragment{

    TextView songNameView;
    TextView albumNameView;
    /**
     * Each *NameLayout receives one generated row per credited person of its role. The matching
     * *ValueLayout is the section that showSongInfo sets VISIBLE only when that role's key is
     * present in the artist map.
     */
    LinearLayout directorNameLayout;
    LinearLayout singerNameLayout;
    LinearLayout lyricsNameLayout;
    LinearLayout musicNameLayout;
    LinearLayout castNameLayout;
    LinearLayout labelNameLayout;
    LinearLayout directorValueLayout;
    LinearLayout singerValueLayout;
    LinearLayout lyricsValueLayout;
    LinearLayout musicValueLayout;
    LinearLayout castValueLayout;
    LinearLayout labelValueLayout;
    ImageView artImage;
    ScrollView scrollView;
    ProgressBar loadingBar;
    /**
     * Private app preferences, read here only for the "UID" value that becomes the request's uuid.
     */
    SharedPreferences prefs;
    /**
     * Must be non-null by the time the fetch task runs, because doInBackground reads its
     * externalId. A null song throws inside the task, and the task's catch turns that into the
     * error state.
     */
    Song song = null;
    /**
     * Written on the background thread by the fetch task and read later by UI-thread runnables and
     * click listeners. Each fetch replaces it with the newest parsed response.
     */
    private SearchGroup songDetails =  null;

    /**
     * Only has an effect if called before onCreateView, which falls back to the holder just when
     * this field is still null. The field is never cleared, so a value set here is kept when the
     * view is created again.
     */
    public void setSong(Song song){
        this.song = song;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_info, container, false);

        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // The holder's current song is used only as a fallback when setSong was not called, so an
        // explicitly set song always wins.
        if(song==null)
            song = AppSettings.CurrentSongHolder.getInstance().currentSong;

        songNameView = (TextView) rootView.findViewById(R.id.song_info_song_name);
        albumNameView = (TextView) rootView.findViewById(R.id.song_info_album_name);
        directorNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_director_name);
        singerNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_singer_name_ll);
        lyricsNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_lyrics_name_ll);
        musicNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_music_name_ll);
        castNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_cast_name);
        labelNameLayout = (LinearLayout) rootView.findViewById(R.id.song_info_label_ll);
        artImage = (ImageView) rootView.findViewById(R.id.song_info_art);
        directorValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_director_v);
        singerValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_singer_v);
        lyricsValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_lyrics_v);
        musicValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_music_v);
        labelValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_label_v);
        castValueLayout = (LinearLayout) rootView.findViewById(R.id.song_info_cast_v);
        scrollView = (ScrollView) rootView.findViewById(R.id.song_info_scrollView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        // The task's result reaches the screen only through runOnUiThread, and that work is queued
        // behind onCreateView on the main thread. The views bound above are therefore in place
        // before any result is shown.
        SongInfoFragment.FetchSongInfoTask fetchTask = new SongInfoFragment.FetchSongInfoTask();
        fetchTask.execute();
        return rootView;
    }

    /**
     * Called from doInBackground, so all view changes are wrapped in runOnUiThread. Sections are
     * filled in a fixed order: music director, lyricist, singer, director, actor, then music
     * label. Role keys are matched exactly, case included. For example, a map holding only
     * "SINGER" with two entries and "ACTOR" with one shows just the singer section with two rows
     * and the cast section with one row.
     */
    private void showSongInfo() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Swapping the spinner for the scroll view happens first, so the content
                    // becomes visible even if a later section throws.
                    loadingBar.setVisibility(View.GONE);

                    scrollView.setVisibility(View.VISIBLE);
                    songNameView.setText(song.title);
                    // If getAlbum() returns null, this throws into the catch below. The title
                    // stays set, but no album, art or artist sections are filled.
                    albumNameView.setText(songDetails.getAlbum().getName());
                    // Picasso loads the album art asynchronously, and the ImageView updates when
                    // the download finishes.
                    com.squareup.picasso.Picasso.with(getContext()).load(songDetails.getAlbum().getArtS()).into(artImage);

                    // Opens the album view: a new AlbumOnlineFragment gets the album through
                    // selectAlbumItem and replaces the container. The transaction is added to the
                    // back stack under "tag", so Back returns to this screen.
                    albumNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlbumOnlineFragment albumFragment = new AlbumOnlineFragment();
                            albumFragment.selectAlbumItem(songDetails.getAlbum());
                            android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                            transaction.replace(R.id.container, albumFragment);
                            transaction.addToBackStack("tag");
                            transaction.commit();
                        }
                    });
                    // The album art runs the same navigation as the album name, so either tap
                    // opens the same album.
                    artImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlbumOnlineFragment albumFragment = new AlbumOnlineFragment();
                            albumFragment.selectAlbumItem(songDetails.getAlbum());
                            android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                            transaction.replace(R.id.container, albumFragment);
                            transaction.addToBackStack("tag");
                            transaction.commit();
                        }
                    });

                    // Each person gets a horizontal row holding a 75 by 75 pixel image with 10
                    // pixel margins, followed by the name in the blue colour resource. The same
                    // row-building steps repeat in the lyricist, singer, director and actor
                    // sections, changing only the key and the target layout.
                    if (songDetails.getArtistMap().containsKey("MUSIC DIRECTOR")) {
                        musicValueLayout.setVisibility(View.VISIBLE);
                        final List<ArtistInfo> musicDetails = songDetails.getArtistMap().get("MUSIC DIRECTOR");
                        for (final ArtistInfo artist : musicDetails) {
                            // A single params object, full width and wrap-content height, is set
                            // on both the row and its name text.
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(75, 75);
                            imageParams.setMargins(10, 10, 10, 10);
                            LinearLayout single_artistLayout = new LinearLayout(getContext());
                            single_artistLayout.setLayoutParams(nameParams);
                            single_artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                            single_artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView artistArt = new ImageView(getContext());
                            artistArt.setLayoutParams(imageParams);
                            artistArt.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The placeholder drawable shows until Picasso finishes loading the
                            // artist image.
                            com.squareup.picasso.Picasso.with(getActivity()).load(artist.getArtS()).placeholder(R.drawable.preloadimage).into(artistArt);

                            single_artistLayout.addView(artistArt);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(nameParams);
                            int color2 = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue);
                            singleTextView.setTextColor(color2);
                            singleTextView.setText(artist.getName());
                            single_artistLayout.addView(singleTextView);
                            // Rows are appended in the order of the map's list, so the list order
                            // is the display order.
                            musicNameLayout.addView(single_artistLayout);
                            // Only the name text is clickable. It opens an AlbumOnlineFragment set
                            // up through selectArtist, using getFragmentManager() rather than the
                            // activity's support manager that the album taps use.
                            singleTextView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    final AlbumOnlineFragment artistFragment = new AlbumOnlineFragment();
                                    artistFragment.selectArtist(artist);
                                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    transaction.replace(R.id.container, artistFragment);
                                    transaction.addToBackStack("tag");
                                    transaction.commit();
                                }
                            });
                        }
                    }
                    // Same row pattern for the "LYRICIST" key; rows go into lyricsNameLayout.
                    if (songDetails.getArtistMap().containsKey("LYRICIST")) {
                        lyricsValueLayout.setVisibility(View.VISIBLE);

                        final List<ArtistInfo> lyricsDetails = songDetails.getArtistMap().get("LYRICIST");

                        for (final ArtistInfo artist : lyricsDetails) {
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(75, 75);
                            imageParams.setMargins(10, 10, 10, 10);
                            LinearLayout single_artistLayout = new LinearLayout(getContext());
                            single_artistLayout.setLayoutParams(nameParams);
                            single_artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                            single_artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView artistArt = new ImageView(getContext());
                            artistArt.setLayoutParams(imageParams);
                            artistArt.setScaleType(ImageView.ScaleType.FIT_XY);
                            com.squareup.picasso.Picasso.with(getActivity()).load(artist.getArtS()).placeholder(R.drawable.preloadimage).into(artistArt);
                            single_artistLayout.addView(artistArt);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(nameParams);
                            int color2 = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue);
                            singleTextView.setTextColor(color2);
                            singleTextView.setText(artist.getName());
                            single_artistLayout.addView(singleTextView);
                            lyricsNameLayout.addView(single_artistLayout);

                            singleTextView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    final AlbumOnlineFragment artistFragment = new AlbumOnlineFragment();
                                    artistFragment.selectArtist(artist);
                                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    transaction.replace(R.id.container, artistFragment);
                                    transaction.addToBackStack("tag");
                                    transaction.commit();
                                }
                            });
                        }
                    }
                    // Same row pattern for the "SINGER" key; rows go into singerNameLayout.
                    if (songDetails.getArtistMap().containsKey("SINGER")) {
                        singerValueLayout.setVisibility(View.VISIBLE);

                        final List<ArtistInfo> singersDetails = songDetails.getArtistMap().get("SINGER");

                        for (final ArtistInfo artist : singersDetails) {
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(75, 75);
                            imageParams.setMargins(10, 10, 10, 10);
                            LinearLayout single_artistLayout = new LinearLayout(getContext());
                            single_artistLayout.setLayoutParams(nameParams);
                            single_artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                            single_artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView artistArt = new ImageView(getContext());
                            artistArt.setLayoutParams(imageParams);
                            artistArt.setScaleType(ImageView.ScaleType.FIT_XY);
                            com.squareup.picasso.Picasso.with(getActivity()).load(artist.getArtS()).placeholder(R.drawable.preloadimage).into(artistArt);
                            single_artistLayout.addView(artistArt);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(nameParams);
                            int color2 = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue);
                            singleTextView.setTextColor(color2);
                            singleTextView.setText(artist.getName());
                            single_artistLayout.addView(singleTextView);
                            singerNameLayout.addView(single_artistLayout);

                            singleTextView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    final AlbumOnlineFragment artistFragment = new AlbumOnlineFragment();
                                    artistFragment.selectArtist(artist);
                                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    transaction.replace(R.id.container, artistFragment);
                                    // This back stack entry is named "pstack", unlike the "tag"
                                    // the other sections use, so popping the back stack by the
                                    // name "tag" does not select it.
                                    transaction.addToBackStack("pstack");
                                    transaction.commit();
                                }
                            });
                        }
                    }
                    // Same row pattern for the "DIRECTOR" key; rows go into directorNameLayout.
                    if (songDetails.getArtistMap().containsKey("DIRECTOR")) {
                        directorValueLayout.setVisibility(View.VISIBLE);

                        final List<ArtistInfo> directorDetails = songDetails.getArtistMap().get("DIRECTOR");

                        for (final ArtistInfo artist : directorDetails) {
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(75, 75);
                            imageParams.setMargins(10, 10, 10, 10);
                            LinearLayout single_artistLayout = new LinearLayout(getContext());
                            single_artistLayout.setLayoutParams(nameParams);
                            single_artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                            single_artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView artistArt = new ImageView(getContext());
                            artistArt.setLayoutParams(imageParams);
                            artistArt.setScaleType(ImageView.ScaleType.FIT_XY);
                            com.squareup.picasso.Picasso.with(getActivity()).load(artist.getArtS()).placeholder(R.drawable.preloadimage).into(artistArt);
                            single_artistLayout.addView(artistArt);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(nameParams);

                            int color2 = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue);
                            singleTextView.setTextColor(color2);
                            singleTextView.setText(artist.getName());
                            single_artistLayout.addView(singleTextView);
                            directorNameLayout.addView(single_artistLayout);

                            singleTextView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    final AlbumOnlineFragment artistFragment = new AlbumOnlineFragment();
                                    artistFragment.selectArtist(artist);
                                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    transaction.replace(R.id.container, artistFragment);
                                    transaction.addToBackStack("tag");
                                    transaction.commit();
                                }
                            });
                        }
                    }
                    // The "ACTOR" key fills the cast section, with rows going into castNameLayout.
                    if (songDetails.getArtistMap().containsKey("ACTOR")) {
                        castValueLayout.setVisibility(View.VISIBLE);

                        final List<ArtistInfo> castDetails = songDetails.getArtistMap().get("ACTOR");

                        for (final ArtistInfo artist : castDetails) {
                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(75, 75);
                            imageParams.setMargins(10, 10, 10, 10);
                            LinearLayout single_artistLayout = new LinearLayout(getContext());
                            single_artistLayout.setLayoutParams(nameParams);
                            single_artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                            single_artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView artistArt = new ImageView(getContext());
                            artistArt.setLayoutParams(imageParams);
                            artistArt.setScaleType(ImageView.ScaleType.FIT_XY);
                            com.squareup.picasso.Picasso.with(getActivity()).load(artist.getArtS()).placeholder(R.drawable.preloadimage).into(artistArt);
                            single_artistLayout.addView(artistArt);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(nameParams);

                            int color2 = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue);
                            singleTextView.setTextColor(color2);
                            singleTextView.setText(artist.getName());
                            single_artistLayout.addView(singleTextView);
                            castNameLayout.addView(single_artistLayout);

                            singleTextView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    final AlbumOnlineFragment artistFragment = new AlbumOnlineFragment();
                                    artistFragment.selectArtist(artist);
                                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                    transaction.replace(R.id.container, artistFragment);
                                    transaction.addToBackStack("tag");
                                    transaction.commit();
                                }
                            });
                        }
                    }
                    // This key is mixed case, unlike the other role keys, and must match the map
                    // exactly. Label entries are plain black text with a 20 pixel bottom margin,
                    // with no image and no click action.
                    if (songDetails.getArtistMap().containsKey("Music Label")) {
                        labelValueLayout.setVisibility(View.VISIBLE);

                        final List<ArtistInfo> labelDetails = songDetails.getArtistMap().get("Music Label");

                        for (final ArtistInfo artist : labelDetails) {
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lparams.setMargins(0, 0, 0, 20);
                            TextView singleTextView = new TextView(getContext());
                            singleTextView.setLayoutParams(lparams);
                            singleTextView.setTextColor(Color.BLACK);
                            singleTextView.setText(artist.getName());
                            labelNameLayout.addView(singleTextView);

                        }
                    }


                } catch (Exception e) {
                    // Any exception in the block above stops every section after the one that
                    // threw, and is only logged here. Sections already added stay on screen, and
                    // the error state from showError is not shown.
                    Log.d("artist", "artist missing");
                }
            }
        });
    }

    /**
     * Called from the background task, so its changes are posted to the UI thread. The spinner is
     * hidden and the error image and text are shown. Tapping either one does the same thing: it
     * shows the spinner again, hides both error views and starts a new fetch.
     */
    private void showError() {

        try {
            // getActivity() returns null once the fragment is detached. The resulting exception is
            // caught here, so nothing is shown in that case.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                    rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);

                    rootView.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            // INVISIBLE, unlike GONE, keeps the error views' space in the layout
                            // while the retry runs.
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);

                            // A new task object is created for each retry because an AsyncTask
                            // instance can be executed only once.
                            SongInfoFragment.FetchSongInfoTask fetchTask = new SongInfoFragment.FetchSongInfoTask();
                            fetchTask.execute();
                        }
                    });
                    rootView.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);

                            SongInfoFragment.FetchSongInfoTask fetchTask = new SongInfoFragment.FetchSongInfoTask();
                            fetchTask.execute();
                        }
                    });
                }
            });
        } catch (Exception e) {

        }

    }

    // Requests the song's album and artist details from the server.
    final class FetchSongInfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Builds the request, posts it and parses the answer, all off the main thread. It always
         * returns null; the outcome reaches the screen through songDetails and the runnables
         * posted by showSongInfo or showError, not through onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                final Gson gson = new GsonBuilder().create();

                InfoRequest request = new InfoRequest();
                request.setVersion("1.2");
                // Returns null when no "UID" is stored. GsonBuilder without serializeNulls leaves
                // null fields out of the JSON, so the uuid is then omitted from the request.
                request.setUuid(prefs.getString("UID", null));
                // The id sent is the song's externalId converted to a string; reading it throws if
                // song is null.
                request.setId(String.valueOf(song.externalId));
                request.setType("S");

                // Gson serializes the request object's fields into the JSON body that ApiClient
                // posts.
                String jsonRequest = gson.toJson(request);
                String jsonResponse = ApiClient.postForString(getContext(),"https://musicapp.example/pds/api/info", jsonRequest);
                // A null body from ApiClient skips parsing and goes straight to showError.
                if(jsonResponse!=null) {
                    // Malformed JSON makes Gson throw, which lands in the catch below. An empty
                    // body makes fromJson return null, which the next check routes to showError.
                    songDetails = gson.fromJson(jsonResponse, SearchGroup.class);
                    // Only the artist map is required, because showSongInfo calls containsKey on
                    // it without a check. A missing album is handled by the catch inside
                    // showSongInfo instead.
                    if (songDetails != null && songDetails.getArtistMap()!=null) {
                        // Returning here is what keeps the success path from also reaching
                        // showError.
                        showSongInfo();
                        return null;
                    }
                }
                // No body, or an answer without the artist map: the retry state as well.
                showError();
            } catch (Exception e) {
                // Any exception, including one from a null song, null prefs or the network call,
                // is logged and then shown as the error state.
                Log.e("e", "Exception : " + e.getMessage());
                showError();
            }
            return null;
        }
    }
}
