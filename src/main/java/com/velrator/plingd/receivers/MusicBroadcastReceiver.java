/*
 * Refreshes the MusicFloater mini-player and the player notification whenever a broadcast with
 * extras arrives. If the floater is invisible, it is shown first and the content view is given a
 * 56 dp bottom margin. The receiver then reads the current song from MediaLibrary and the state
 * from MusicPlayerService, and sets the loading bar, the pause and play buttons, the song text and
 * the thumbnail to match that state. Ad states replace the song text with the ad label and a
 * placeholder image. The notification is rebuilt unless the broadcast's ACTION extra asks to close
 * it. Any exception silently stops the remaining steps.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.plingd.R;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.extras.PlayerNotification;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

public class MusicBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e("MusicBroadcastReceiver", "Message Recieved");
            Bundle extras = intent.getExtras();
            if (extras != null) {

                // Acts only when the floater exists and is INVISIBLE. A GONE floater is left as it
                // is.
                if (MusicFloater.floaterView != null && View.INVISIBLE == MusicFloater.floaterView.getVisibility()) {

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) MusicFloater.contentView.getLayoutParams();
                    // The 56 dp margin is converted with the screen density, for example 168 px at
                    // density 3.0, which leaves room below the content for the floater.
                    mlp.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getApplicationContext().getResources().getDisplayMetrics()));
                    if (MusicFloater.contentView != null)
                        MusicFloater.contentView.setLayoutParams(mlp);

                    if (MusicFloater.floaterView != null)
                        MusicFloater.floaterView.setVisibility(View.VISIBLE);
                }

                PlaylistSong playlistSong = MediaLibrary.getCurrentPlaylistSong();

                // With no current song or no album the thumbnail and song info are left as they
                // are; the buttons and the notification still follow the state.
                Uri uri = playlistSong == null || playlistSong.song.album == null ? null : playlistSong.song.album.getImageUri();

                MusicPlayerService.PlayerState playerState = MusicPlayerService.getPlayerState();

                if (playerState != null && playerState == MusicPlayerService.PlayerState.Playing) {

                    if (MusicFloater.loadingBar != null)
                        MusicFloater.loadingBar.setVisibility(View.INVISIBLE);

                    if (MusicFloater.pauseButton != null)
                        MusicFloater.pauseButton.setVisibility(View.VISIBLE);

                    if (MusicFloater.playButton != null)
                        MusicFloater.playButton.setVisibility(View.INVISIBLE);

                    if (playlistSong != null)
                        MusicFloater.setSongInfo(playlistSong.song.title, playlistSong.song.artist);
                    // Playing state: loading bar hidden, pause button shown, play button hidden.
                    MusicFloater.loadThumbnail(uri, context);
                } else if (playerState.equals(MusicPlayerService.PlayerState.Preparing)) {

                    if (playlistSong != null)
                        MusicFloater.setSongInfo(playlistSong.song.title, playlistSong.song.artist);
                    MusicFloater.loadThumbnail(uri, context);

                    if (MusicFloater.loadingBar != null)
                        MusicFloater.loadingBar.setVisibility(View.VISIBLE);

                    if (MusicFloater.pauseButton != null)
                        MusicFloater.pauseButton.setVisibility(View.INVISIBLE);

                    if (MusicFloater.playButton != null)
                        MusicFloater.playButton.setVisibility(View.INVISIBLE);

                } else if (playerState.equals(MusicPlayerService.PlayerState.AdPlaying)) {

                    if (playlistSong != null)
                        MusicFloater.setSongInfo(playlistSong.song.title, playlistSong.song.artist);

                    if (MusicFloater.loadingBar != null)
                        MusicFloater.loadingBar.setVisibility(View.INVISIBLE);

                    if (MusicFloater.pauseButton != null)
                        MusicFloater.pauseButton.setVisibility(View.VISIBLE);

                    if (MusicFloater.playButton != null)
                        MusicFloater.playButton.setVisibility(View.INVISIBLE);

                    // Overrides the song info set just above, so during an ad the floater shows
                    // the ad label with an empty artist line.
                    MusicFloater.setSongInfo(context.getString(R.string.audio_ad), "");
                    MusicFloater.setThumbResource(R.drawable.preloadimage);

                } else {
                    if (playlistSong != null)
                        MusicFloater.setSongInfo(playlistSong.song.title, playlistSong.song.artist);
                    if (MusicFloater.loadingBar != null)
                        MusicFloater.loadingBar.setVisibility(View.INVISIBLE);

                    if (MusicFloater.pauseButton != null)
                        MusicFloater.pauseButton.setVisibility(View.INVISIBLE);

                    if (MusicFloater.playButton != null)
                        MusicFloater.playButton.setVisibility(View.VISIBLE);

                    // AdPaused uses the paused button layout but keeps the ad label and
                    // placeholder image.
                    if (playerState.equals(MusicPlayerService.PlayerState.AdPaused)) {
                        MusicFloater.setSongInfo(context.getString(R.string.audio_ad), "");
                        MusicFloater.setThumbResource(R.drawable.preloadimage);
                    }
                }

                MusicFloater.loadThumbnail(uri, context);

                String action = extras.getString("com.velrator.ACTION");
                // A close request skips the rebuild, so a dismissed notification is not brought
                // back by this broadcast.
                if ("com.velrator.CLOSE_NOTI".equals(action)) {
                } else
                    PlayerNotification.buildNotification(context);

            }
        } catch (Exception e) {
        }

    }
}
