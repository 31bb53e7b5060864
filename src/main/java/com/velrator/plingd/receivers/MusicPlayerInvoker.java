/*
 * Opens NavigationActivity on its music-player screen when the broadcast arrives, then prepares
 * notification content for the current song. updateNotification fills a new RemoteViews from the
 * notification layout with the album art, a play or pause icon matching the service state, and the
 * title and artist. It then calls PlayerNotification.buildNotification, but only when the current
 * song has an album and a title.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.extras.PlayerNotification;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.BlockingTarget;
import com.velrator.plingd.util.MediaLibrary;

public class MusicPlayerInvoker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(context,NavigationActivity.class);
        // The "fragment" extra selects the screen to show; NotificationReceiver uses the same
        // extra and value.
        newIntent.putExtra("fragment", "MusicPlayerActivity");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_ANIMATION opens the player screen without a transition.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        context.startActivity(newIntent);

        updateNotification(context);

    }

    private void updateNotification(Context context)
    {
        PlaylistSong currentPSong = MediaLibrary.getCurrentPlaylistSong();

        Bundle bundle = new Bundle();

        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        BlockingTarget target = new BlockingTarget();

        // Without a current song, song or album, the method does nothing and the notification is
        // not rebuilt.
        if(currentPSong != null && currentPSong.song != null && currentPSong.song.album != null) {
            Picasso.with(context).load(currentPSong.song.album.getImageUri()).into(target);
            remoteViews.setImageViewBitmap(R.id.song_albumart_noti, target.awaitBitmap());

            if (MusicPlayerService.getPlayerState().equals(MusicPlayerService.PlayerState.Playing)) {
                // Pause icon while playing, play icon in every other state.
                remoteViews.setImageViewResource(R.id.song_play_noti, R.drawable.pausewhite);
            } else {
                remoteViews.setImageViewResource(R.id.song_play_noti, R.drawable.playwhite);
            }

            if (currentPSong != null && currentPSong.song != null) {
                if (currentPSong.song.title == null) {
                    // An untitled song returns before buildNotification, so the notification is
                    // not refreshed for it.
                    return;
                }
                remoteViews.setTextViewText(R.id.song_title_noti, currentPSong.song.title);

                // A null artist leaves the layout's default artist text in place.
                if (currentPSong.song.artist != null) {
                    remoteViews.setTextViewText(R.id.song_details_noti, currentPSong.song.artist);
                }

            }

            PlayerNotification.buildNotification(context);
        }
    }
}
