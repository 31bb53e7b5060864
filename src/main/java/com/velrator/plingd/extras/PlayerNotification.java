/*
 * Builds and posts the media-control notification for the song MediaLibrary reports as current.
 * buildNotification fills a custom RemoteViews layout with album art, title, album name and a play
 * or pause icon matching MusicPlayerService's state. It wires the play, next, previous and close
 * buttons to NotificationReceiver broadcasts, and the body tap to MusicPlayerInvoker. It posts
 * under a fixed id, so each call replaces the previous notification, and returns it, or null when
 * the song, album or title is missing.
 */
package com.velrator.plingd.extras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.receivers.MusicPlayerInvoker;
import com.velrator.plingd.receivers.NotificationReceiver;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.BlockingTarget;
import com.velrator.plingd.util.MediaLibrary;

public class PlayerNotification {

    public static Notification buildNotification(Context ctx) {

        PlaylistSong curSong = MediaLibrary.getCurrentPlaylistSong();

        // Returning here posts nothing and leaves any earlier notification as it was.
        if(curSong == null || curSong.song == null || curSong.song.album == null || curSong.song.title == null) {
            return null;
        }

        Bundle userAnswerBundle = new Bundle();

        final NotificationCompat.Builder notificationBuilder;
        final RemoteViews notificationView = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);

        BlockingTarget target = new BlockingTarget();

        Picasso.with(ctx).load(curSong.song.album.getImageUri()).into(target);
        // The album art is whatever bitmap BlockingTarget's awaitBitmap returns after Picasso
        // loads into it.
        notificationView.setImageViewBitmap(R.id.song_albumart_noti, target.awaitBitmap());

        // Shows pause while playing and play otherwise, so the button offers the opposite action.
        if(MusicPlayerService.getPlayerState().equals(MusicPlayerService.PlayerState.Playing)) {
            notificationView.setImageViewResource(R.id.song_play_noti, R.drawable.pausewhite);
        }
        else {
            notificationView.setImageViewResource(R.id.song_play_noti, R.drawable.playwhite);
        }

        notificationView.setTextViewText(R.id.song_title_noti, curSong.song.title);

        if(curSong.song.album.name != null) {
            notificationView.setTextViewText(R.id.song_details_noti, "| " + curSong.song.album.name);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                0, new Intent(ctx, MusicPlayerInvoker.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(MediaLibrary.getLauncherIcon())
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setChannelId("channel_id_1")
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true);

        Intent tapIntent = new Intent(ctx, NotificationReceiver.class);
        // Intent.putExtras copies the bundle's entries at call time, so reusing one bundle and
        // changing userAnswer afterwards leaves earlier intents untouched. The values are 0
        // play/pause, 1 next, 2 previous and 4 close.
        userAnswerBundle.putInt("userAnswer", 0);
        tapIntent.putExtras(userAnswerBundle);
        // Each button gets its own request code, because PendingIntents to the same receiver are
        // told apart by request code, not extras; with FLAG_UPDATE_CURRENT a shared code would
        // make every button send the last userAnswer.
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(ctx, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.song_play_noti, pendingIntentPlay);

        Intent tapIntentNext = new Intent(ctx, NotificationReceiver.class);
        userAnswerBundle.putInt("userAnswer", 1);
        tapIntentNext.putExtras(userAnswerBundle);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(ctx, 1, tapIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.song_next_noti, pendingIntentNext);

        Intent tapIntentPrev = new Intent(ctx, NotificationReceiver.class);
        userAnswerBundle.putInt("userAnswer",2);
        tapIntentPrev.putExtras(userAnswerBundle);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(ctx, 2, tapIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.song_prev_noti, pendingIntentPrev);

        Intent tapIntentClose = new Intent(ctx, NotificationReceiver.class);
        userAnswerBundle.putInt("userAnswer",4);
        tapIntentClose.putExtras(userAnswerBundle);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(ctx, 4, tapIntentClose, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.close_notifcation, pendingIntentClose);

        NotificationManager noMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        // Channels exist only from Android O; this id matches the channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("channel_id_1",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_LOW);
            noMgr.createNotificationChannel(channel);

        }
        try {
            // Auto-cancel is added alongside the ongoing setting, and errors from notify are
            // swallowed so the notification is still returned.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            noMgr.notify(111111, notification);
        }
        catch(Exception ex){}


        return notification;
    }
}
