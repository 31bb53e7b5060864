/*
 * Shows an album's details: the name and cover come straight from the fragment arguments, while
 * the credits are fetched in the background. onCreateView binds the views, reads the arguments and
 * starts AlbumInfoLoadTask, which posts a JSON info request built from the album id and the stored
 * UID and parses the reply into the albumInfo field. On success the task calls showAlbumInfo, and
 * on any failure it calls showError; both post their work to the UI thread because they are called
 * from the background thread. The error view restarts the task with the saved albumId, so a failed
 * load can be retried without rebuilding the fragment.
 */
package com.velrator.plingd.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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
import com.velrator.plingd.util.ApiClient;

public class AlbumInfoFragment extends BaseFragment {

    TextView albumName;
    ImageView albumArt;
    /**
     * The containers receive one row per artist of a role; the layouts in the next field line wrap
     * each section and are made visible only when the reply has that role.
     */
    LinearLayout musicContainer, castContainer, directorContainer, labelContainer;

    LinearLayout directorView, musicView, castView, labelView;
    ScrollView scrollView;
    ProgressBar loadingBar;

    /**
     * Kept so the retry taps in showError can start a new load for the same album.
     */
    Long albumId;
    /**
     * Assigned in onCreateView before the load task starts, since the task reads the stored UID
     * from it.
     */
    SharedPreferences prefs;

    //Album Info
    private SearchGroup albumInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.album_info, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", 0);

        albumName = (TextView) rootView.findViewById(R.id.album_info_album_name);
        albumArt = (ImageView) rootView.findViewById(R.id.album_info_art);
        directorContainer = (LinearLayout) rootView.findViewById(R.id.album_info_director_name);
        musicContainer = (LinearLayout) rootView.findViewById(R.id.album_info_music_name_ll);
        castContainer = (LinearLayout) rootView.findViewById(R.id.album_info_cast_name_ll);
        labelContainer = (LinearLayout) rootView.findViewById(R.id.album_info_label_ll);
        directorView = (LinearLayout) rootView.findViewById(R.id.album_info_director_v);
        musicView = (LinearLayout) rootView.findViewById(R.id.album_info_music_v);
        castView = (LinearLayout) rootView.findViewById(R.id.album_info_cast_v);
        labelView = (LinearLayout) rootView.findViewById(R.id.album_info_label_v);
        scrollView = (ScrollView) rootView.findViewById(R.id.album_info_scrollView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);

        // Requires arguments with ALBUM_NAME, ALBUM_IMG_URI and ALBUM_ID; a missing ALBUM_ID reads
        // as 0 through Bundle.getLong.
        Bundle bundle = getArguments();
        String albumNameStr = bundle.getString("ALBUM_NAME");
        Uri albumImgUri = bundle.getParcelable("ALBUM_IMG_URI");
        albumId = bundle.getLong("ALBUM_ID");
        albumName.setText(albumNameStr);
        // The cover is shown from the passed URI at once, with a placeholder until Picasso
        // finishes, so it does not wait for the info request.
        com.squareup.picasso.Picasso.with(getActivity())
                .load(albumImgUri)
                .placeholder(R.drawable.preloadimage)
                .into(albumArt);

        // Started last so that prefs and all the view fields are set before the background thread
        // or its callbacks use them.
        new AlbumInfoLoadTask().execute(albumId);
        return rootView;
    }

    // Fills the director, music director, cast and label sections from the loaded album info
    private void showAlbumInfo() {
        // Runs on the UI thread because the load task calls this from doInBackground, and views
        // may only be changed from the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Swaps the spinner for the content. Rows are appended rather than replaced; this
                // runs once per successful load, because retries come only after a failure.
                loadingBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                // Map keys are matched exactly, case included: DIRECTOR, MUSIC DIRECTOR and ACTOR
                // get image rows, and Music Label gets plain text rows.
                if (albumInfo.getArtistMap().containsKey("DIRECTOR")) {
                    directorView.setVisibility(View.VISIBLE);
                    // artist is final so that each click listener captures the artist of its own
                    // row.
                    for (final ArtistInfo artist : albumInfo.getArtistMap().get("DIRECTOR")) {
                        ImageView artistLogo;
                        TextView musicName;
                        // Each row is a horizontal layout holding the logo and the name; it fills
                        // the container's width and is vertically centred.
                        LinearLayout.LayoutParams musicNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // LayoutParams sizes are raw pixels, so the logo is 75 by 75 pixels with
                        // 10 pixels on every side, whatever the screen density.
                        LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(75, 75);
                        logoParam.setMargins(10, 10, 10, 10);
                        LinearLayout artistLayout = new LinearLayout(getContext());
                        artistLayout.setLayoutParams(musicNameParam);
                        artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                        artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                        artistLogo = new ImageView(getContext());
                        artistLogo.setLayoutParams(logoParam);
                        artistLogo.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Loads the artist's image from getArtS into the logo and shows the
                        // placeholder until it arrives.
                        com.squareup.picasso.Picasso.with(getActivity())
                                .load(artist.getArtS())
                                .placeholder(R.drawable.preloadimage)
                                .into(artistLogo);
                        artistLayout.addView(artistLogo);
                        musicName = new TextView(getContext());
                        musicName.setLayoutParams(musicNameParam);
                        musicName.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
                        musicName.setText(artist.getName());
                        artistLayout.addView(musicName);
                        directorContainer.addView(artistLayout);
                        // Tapping the name, not the logo, opens that artist in an
                        // AlbumOnlineFragment.
                        musicName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The artist page replaces whatever fragment sits in
                                // R.id.container of the manager that holds this fragment.
                                android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
                                AlbumOnlineFragment albumOnlineFragment = new AlbumOnlineFragment();
                                albumOnlineFragment.selectArtist(artist);
                                // Animations are set before replace so they apply to this
                                // transaction, covering both the forward transitions and the
                                // back-stack pop transitions.
                                t.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                t.replace(R.id.container, albumOnlineFragment);
                                // Added to the back stack so Back returns to this album page.
                                t.addToBackStack("tag");
                                t.commit();
                            }
                        });
                    }
                }
                // Uses the same row layout and click behaviour as the director section and fills
                // the music director container.
                if (albumInfo.getArtistMap().containsKey("MUSIC DIRECTOR")) {
                    musicView.setVisibility(View.VISIBLE);
                    for (final ArtistInfo artist : albumInfo.getArtistMap().get("MUSIC DIRECTOR")) {
                        ImageView artistLogo;
                        TextView musicName;
                        LinearLayout artistLayout;
                        LinearLayout.LayoutParams musicNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(75, 75);
                        logoParam.setMargins(10, 10, 10, 10);
                        artistLayout = new LinearLayout(getContext());
                        artistLayout.setLayoutParams(musicNameParam);
                        artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                        artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                        artistLogo = new ImageView(getContext());
                        artistLogo.setLayoutParams(logoParam);
                        artistLogo.setScaleType(ImageView.ScaleType.FIT_XY);
                        com.squareup.picasso.Picasso.with(getActivity())
                                .load(artist.getArtS())
                                .placeholder(R.drawable.preloadimage)
                                .into(artistLogo);
                        artistLayout.addView(artistLogo);
                        musicName = new TextView(getContext());
                        musicName.setLayoutParams(musicNameParam);
                        musicName.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
                        musicName.setText(artist.getName());
                        artistLayout.addView(musicName);
                        musicContainer.addView(artistLayout);
                        musicName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
                                AlbumOnlineFragment albumOnlineFragment = new AlbumOnlineFragment();
                                albumOnlineFragment.selectArtist(artist);
                                t.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                t.replace(R.id.container, albumOnlineFragment);
                                t.addToBackStack("tag");
                                t.commit();
                            }
                        });
                    }
                }
                // Builds the same rows for the cast, except that the name TextView gets no layout
                // params of its own and takes the ones addView assigns.
                if (albumInfo.getArtistMap().containsKey("ACTOR")) {
                    castView.setVisibility(View.VISIBLE);
                    for (final ArtistInfo artist : albumInfo.getArtistMap().get("ACTOR")) {
                        ImageView artistLogo;
                        TextView musicName;
                        LinearLayout.LayoutParams musicNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(75, 75);
                        logoParam.setMargins(10, 10, 10, 10);
                        LinearLayout artistLayout = new LinearLayout(getContext());
                        artistLayout.setLayoutParams(musicNameParam);
                        artistLayout.setOrientation(LinearLayout.HORIZONTAL);
                        artistLayout.setGravity(Gravity.CENTER_VERTICAL);
                        artistLogo = new ImageView(getContext());
                        artistLogo.setLayoutParams(logoParam);
                        artistLogo.setScaleType(ImageView.ScaleType.FIT_XY);
                        com.squareup.picasso.Picasso.with(getActivity())
                                .load(artist.getArtS())
                                .placeholder(R.drawable.preloadimage)
                                .into(artistLogo);
                        artistLayout.addView(artistLogo);
                        musicName = new TextView(getContext());
                        musicName.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
                        musicName.setText(artist.getName());
                        artistLayout.addView(musicName);
                        castContainer.addView(artistLayout);
                        musicName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
                                AlbumOnlineFragment albumOnlineFragment = new AlbumOnlineFragment();
                                albumOnlineFragment.selectArtist(artist);
                                t.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                                t.replace(R.id.container, albumOnlineFragment);
                                t.addToBackStack("tag");
                                t.commit();
                            }
                        });
                    }
                }
                // Label entries are plain black names with a 20-pixel bottom margin, no image and
                // no click action.
                if (albumInfo.getArtistMap().containsKey("Music Label")) {
                    labelView.setVisibility(View.VISIBLE);
                    for (ArtistInfo artist : albumInfo.getArtistMap().get("Music Label")) {
                        TextView musicName;
                        LinearLayout.LayoutParams musicNameParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        musicName = new TextView(getContext());
                        musicNameParam.setMargins(0, 0, 0, 20);
                        musicName.setLayoutParams(musicNameParam);
                        musicName.setTextColor(Color.BLACK);
                        musicName.setText(artist.getName());
                        labelContainer.addView(musicName);
                    }
                }
            }
        });
    }

    // Shows the error view; tapping it retries loading
    private void showError() {
        // The try absorbs exceptions such as getActivity() returning null once the fragment is
        // detached; the load then ends without a visible error.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Views are looked up through rootView on each access rather than held in
                    // fields.
                    rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                    rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);
                    // The error image and the error text both act as retry buttons with the same
                    // action.
                    rootView.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Puts the spinner back and hides the error before a new task starts;
                            // a new AsyncTask instance is needed because each one can be executed
                            // only once.
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                            // Executes with the stored albumId, so the retry requests the same
                            // album.
                            new AlbumInfoFragment.AlbumInfoLoadTask().execute(albumId);
                        }
                    });
                    rootView.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                            new AlbumInfoFragment.AlbumInfoLoadTask().execute(albumId);
                        }
                    });
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the album credits off the main thread and hands the result to showAlbumInfo or
     * showError; it returns nothing itself.
     */
    final class AlbumInfoLoadTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... album_id) {
            try {
                Gson gson = new GsonBuilder().create();
                InfoRequest info = new InfoRequest();
                // The request carries version 1.2, the stored UID (null if none was saved, which
                // Gson leaves out of the JSON by default), the album id as a string and type A;
                // for example, album id 42 goes out as id "42".
                info.setVersion("1.2");
                info.setUuid(prefs.getString("UID", null));
                info.setId(String.valueOf(album_id[0]));
                info.setType("A");
                String requestJson = gson.toJson(info);
                String resJSON = ApiClient.postForString(getContext(), "https://app.example/pds/api/info", requestJson);
                // A null response or a missing artist map leads to the retry view, as an
                // exception does.
                if (resJSON != null) {
                    // albumInfo is reassigned on each attempt before it is checked.
                    albumInfo = gson.fromJson(resJSON, SearchGroup.class);
                    if (albumInfo != null && albumInfo.getArtistMap() != null) {
                        showAlbumInfo();
                        return null;
                    }
                }
                showError();
            } catch (Exception ex) {
                // Any exception, including a parse failure from Gson, is logged and ends in the
                // same retry view.
                Log.e("e", "Exception : " + ex.getMessage());
                showError();
            }
            return null;
        }
    }
}
