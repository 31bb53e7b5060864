/*
 * Turns each incoming GCM push message into a system notification. The title, message, imageUrl
 * and url keys of the data bundle supply the text, an optional picture and a link, and tapping the
 * notification opens LinkActivity with that link as its data. Image loading and notification
 * building each have their own catch, so a failed image only drops the picture.
 */
package com.velrator.plingd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.google.android.gms.gcm.GcmListenerService;
import com.velrator.plingd.activity.LinkActivity;
import com.velrator.plingd.util.MediaLibrary;

public class GcmMessageHandler extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The sender id is not used; only the data bundle matters.
        showNotification(data);
    }

    private void showNotification(Bundle data){
        String title=data.getString("title");
        String message=data.getString("message");
        String imageUrl=data.getString("imageUrl");
        String url=data.getString("url");
        Bitmap mBitmap;
        Log.d("TAG","Recieved Message"+message);
        try {
             // Picasso's get() loads synchronously, which works here because GcmListenerService
             // calls onMessageReceived off the main thread. Any failure leaves the bitmap null.
             mBitmap = Picasso.with(getBaseContext()).load(imageUrl).get();
        } catch (Exception e) {
            e.printStackTrace();
            mBitmap = null;
        }
        try{
            Context mContext=getBaseContext();
            NotificationManager mNotifyMgr = (NotificationManager)  mContext.getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(MediaLibrary.getLauncherIcon())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
            // Only a loaded image adds the expanded picture style and the large icon; otherwise
            // the notification shows plain text.
            if (mBitmap !=null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(mBitmap);
                notificationBuilder.setStyle(bigPictureStyle);
                notificationBuilder.setLargeIcon(mBitmap);
            }
            Notification notification=notificationBuilder.build();
            Intent intent=new Intent(getApplicationContext(), LinkActivity.class);
            // A message without a url opens the app (LinkActivity takes no data as that).
            if (url != null)
                intent.setData(Uri.parse(url));
            // Request code 0 with no flags.
            notification.contentIntent =PendingIntent.getActivity( getApplicationContext(), 0,intent,0);
            // A fixed id means each new message replaces the previous notification instead of
            // adding another.
            mNotifyMgr.notify(435345, notification);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
