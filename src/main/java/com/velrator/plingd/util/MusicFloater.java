/*
 * Keeps one mini-player bar along the bottom of a RelativeLayout screen and mirrors
 * MusicPlayerService's state in it, holding its views in static fields. attachFloater must run
 * first for each screen: it inflates or reuses the bar, binds its views to the statics, sets its
 * size and visibility, fills in the title and thumbnail, and wires its buttons to start the
 * service with actions. setSongInfo, loadThumbnail, setThumbResource and updateVisibility then act
 * on whichever bar was bound last, while startProgressUpdates polls playback every second.
 * attachFloater, updateVisibility, loadThumbnail and setThumbResource catch and drop every
 * exception.
 */
package com.velrator.plingd.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.PlayerFragment;
import com.velrator.plingd.service.MusicPlayerService;

public class MusicFloater {

    /**
     * The thumbnail URI requested last. loadThumbnail compares against it to skip repeating a
     * load, and attachFloater resets it to null.
     */
    private static Uri thumbUri;
    private static ImageView thumbView;
    private static TextView titleView, detailsView;
    private static ImageView prevButton, nextButton;
    public static ImageView playButton;
    public static ImageView pauseButton;
    public static ProgressBar loadingBar;
    public static View floaterView, contentView;

    /**
     * Bound by attachFloater; startProgressUpdates posts progressUpdater on this bar.
     */
    static ProgressBar progressBar;
    static Runnable progressUpdater;

    /**
     * Each view is set only if attachFloater has bound it, so a call made before any bar exists
     * does nothing.
     */
    public static void setSongInfo(String songTitle, String songDetails)
    {
        if (detailsView != null)
            detailsView.setText(songDetails);
        if (titleView != null)
            titleView.setText(songTitle);
    }

    /**
     * Shows the floater and reserves space below the content when a song exists. Hides it and
     * clears that margin when no song exists.
     */
    public static void updateVisibility(Context ctx, View parent, int contentViewId)
    {
        try {
            // parent must hold the bar under this id. contentViewId names the view whose bottom
            // margin makes room for the bar, and R.dimen.dp56 gives that margin.
            View musicFloater = parent.findViewById(R.id.musicfloater_rl);
            int toPx = (int) ctx.getResources().getDimension(R.dimen.dp56);

            // The bar is shown only when it exists, is not yet visible and a song exists. A bar
            // that is already visible is left as it is, even if the song has changed.
            if (musicFloater != null && musicFloater.getVisibility() != View.VISIBLE) {

                if (MusicPlayerService.getCurrentSong() != null) {
                    View container = parent.findViewById(contentViewId);
                    if (container != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                        params.setMargins(0, 0, 0, toPx);
                        container.setLayoutParams(params);
                    }
                    musicFloater.setVisibility(View.VISIBLE);

                    // While an ad plays, the bar is shown without overwriting its title or
                    // thumbnail.
                    if (!MusicPlayerService.isAdPlaying()) {
                        setSongInfo(MusicPlayerService.getCurrentSong().title, MusicPlayerService.getCurrentSong().artist);
                        loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
                    }
                }
            } else if (musicFloater != null && MusicPlayerService.getCurrentSong() == null) {
                View container = parent.findViewById(contentViewId);
                if (container != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    container.setLayoutParams(params);
                }
                musicFloater.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) { }
    }

    public static void attachFloater(final Context ctx, RelativeLayout root, final FragmentManager fragmentManager, View contentView) {

        try {

            LayoutInflater inflater = LayoutInflater.from(ctx);
            // Reuses a bar that root already holds, so calling attachFloater again on the same
            // root adds no second copy.
            View floater = root.findViewById(R.id.musicfloater_rl);
            if (floater == null)
            {
                floater = inflater.inflate(R.layout.music_player_floating, null, false);
                root.addView(floater);
            }

            // From here on the statics point at this screen's views, and views from earlier
            // screens stop receiving updates.
            MusicFloater.contentView = contentView;
            MusicFloater.floaterView = floater;

            // The playlist, its current entry and that entry's song must all be non-null before
            // the margin is applied.
            if (MusicPlayerService.getPlaylist() != null && MusicPlayerService.getPlaylist().getCurrentEntry() != null && MusicPlayerService.getPlaylist().getCurrentEntry().song != null) {
                // Only a bar that is already visible gets its 56dp margin applied again; a bar
                // that is not visible is left untouched here.
                if (floaterView.getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) MusicFloater.contentView.getLayoutParams();
                    params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, ctx.getApplicationContext().getResources().getDisplayMetrics()));
                    MusicFloater.contentView.setLayoutParams(params);
                    floaterView.setVisibility(View.VISIBLE);
                }
            } else {
                // The cast requires contentView to sit in a RelativeLayout.
                if (contentView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    contentView.setLayoutParams(params);
                }
                floater.setVisibility(View.INVISIBLE);
            }

            thumbView = (ImageView)floater.findViewById(R.id.fm_song_thumb);
            ImageView backfill = (ImageView)floater.findViewById(R.id.fm_backfill);
            playButton = (ImageView)floater.findViewById(R.id.fm_playbtn);
            pauseButton = (ImageView)floater.findViewById(R.id.fm_pausebtn);
            titleView = (TextView)floater.findViewById(R.id.fm_songtitle);
            detailsView = (TextView)floater.findViewById(R.id.fm_song_details);
            loadingBar = (ProgressBar)floater.findViewById(R.id.loading_flot);
            progressBar = (ProgressBar)floater.findViewById(R.id.fm_progress);
            prevButton = (ImageView)floater.findViewById(R.id.prev);
            nextButton = (ImageView)floater.findViewById(R.id.next);
            // Runs after progressBar is bound, because the updater posts on that view.
            startProgressUpdates();
            // Cleared so the loadThumbnail call below loads into the newly bound thumbView even
            // when the URI has not changed.
            thumbUri = null;

            // 56dp converted to pixels; at a display density of 2.0 this is 112 px, the same
            // height as the content margin set above.
            int floaterHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, ctx.getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, floaterHeight);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            floater.setLayoutParams(relParams);

            // A song with no ad fills in the title, artist and thumbnail. An ad shows the ad label
            // with empty details. With no song and no ad, the text stays as it was.
            if (MusicPlayerService.getCurrentSong() != null && !MusicPlayerService.isAdPlaying())
            {
                setSongInfo(MusicPlayerService.getCurrentSong().title, MusicPlayerService.getCurrentSong().artist);
                loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
            }
            else if (MusicPlayerService.isAdPlaying()) {
                setSongInfo(ctx.getString(R.string.audio_ad), "");
            }

            // Playing shows pause, Preparing shows only the loading spinner, and any other state
            // shows play.
            if (MusicPlayerService.getPlayerState().equals(MusicPlayerService.PlayerState.Playing)){
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
            }else if (MusicPlayerService.getPlayerState().equals(MusicPlayerService.PlayerState.Preparing)){
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            }else{
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
            }

            if (backfill != null) {

                backfill.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Tapping the bar body replaces the fragment in R.id.container with a new
                        // PlayerFragment that slides in from the bottom. The change is added to
                        // the back stack as "pstack", so Back returns here.
                        fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top, 0, R.anim.abc_slide_out_bottom).replace(R.id.container, new PlayerFragment()).addToBackStack("pstack").commit();
                    }
                });

            }
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent notificationIntent = new Intent(ctx, MusicPlayerService.class);
                    // The play and pause buttons send the same action; they differ only in the
                    // visibility swap that follows.
                    notificationIntent.setAction("com.velrator.PLAY");
                    Log.d("ACTION_PLAY", "ACTION_PLAY");
                    ctx.startService(notificationIntent);
                    playButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    // Reloads only if the current song's album image URI differs from thumbUri.
                    MusicFloater.loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
                }
            });
            pauseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent notificationIntent = new Intent(ctx, MusicPlayerService.class);
                    notificationIntent.setAction("com.velrator.PLAY");
                    Log.d("ACTION_PLAY", "ACTION_PLAY");
                    ctx.startService(notificationIntent);
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    MusicFloater.loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
                }
            });

            // While the player is preparing, tapping the spinner sends the pause action to the
            // service.
            loadingBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent notificationIntent = new Intent(ctx.getApplicationContext(), MusicPlayerService.class);
                    notificationIntent.setAction("com.velrator.PAUSE");
                    Log.d("ACTION_PAUSE", "ACTION_PAUSE");
                    ctx.startService(notificationIntent);
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent notificationIntent = new Intent(ctx, MusicPlayerService.class);
                    notificationIntent.putExtra("prev", true);
                    notificationIntent.setAction("com.velrator.PREV");
                    ctx.startService(notificationIntent);

                    // Runs as soon as startService returns, before the service has handled the
                    // intent, so it may still read the song that was current before the skip.
                    MusicFloater.loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent notificationIntent = new Intent(ctx.getApplicationContext(), MusicPlayerService.class);
                    notificationIntent.putExtra("next", true);
                    notificationIntent.setAction("com.velrator.NEXT");
                    ctx.startService(notificationIntent);

                    MusicFloater.loadThumbnail(MusicPlayerService.getCurrentSong().album.getImageUri(), ctx);
                }
            });
        } catch (Exception e) { }
    }

    public static void loadThumbnail(Uri uri, Context ctx) {

        try {
            // Skips a null URI, the URI already requested, and the case where no thumbView is
            // bound yet.
            if (uri != null && !uri.equals(thumbUri) && thumbView != null) {
                // Cancels any load still running for this view, so an older image cannot arrive
                // after the new one.
                Picasso.with(ctx).cancelRequest(thumbView);
                thumbUri = uri;
                Picasso.with(ctx).load(uri)
                        .placeholder(R.drawable.preloadimage)
                        .into(thumbView);
            }
        } catch (Exception e) { }
    }

    public static void setThumbResource(int resid) {
        try {
            // Shows a local drawable but leaves thumbUri as it is, so a later loadThumbnail with
            // that same URI does nothing.
            thumbView.setImageResource(resid);
        } catch (Exception e) { }
    }

    // Refreshes the progress bar once per second
    private static void startProgressUpdates() {
        // Removes the earlier updater before replacing it, so repeated attach calls do not stack
        // several one-second loops.
        if (progressUpdater != null && progressBar != null)
            progressBar.removeCallbacks(progressUpdater);

        progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (progressBar != null) {
                    // Progress is a percentage: a position of 30000 ms in a 120000 ms song gives
                    // 100*30000/120000 = 25. A duration of 0 skips the update to avoid dividing by
                    // zero.
                    int duration = MusicPlayerService.getDuration();
                    if (duration != 0)
                        progressBar.setProgress(100 * MusicPlayerService.getCurrentPosition() / duration);
                }
                // Reschedules itself through the static field, so the refresh repeats every
                // second.
                progressBar.postDelayed(progressUpdater, 1000);
            }
        };
        // The first refresh comes after 10 ms, then every 1000 ms.
        progressBar.postDelayed(progressUpdater, 10);
    }
}
