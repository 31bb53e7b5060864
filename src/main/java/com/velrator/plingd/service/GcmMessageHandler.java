package com.velrator.plingd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.ad;
import android.util.Log;

import com.c.a.u;
import com.google.android.gms.gcm.GcmListenerService;
import com.velrator.plingd.activity.LinkActivity;
import com.velrator.plingd.util.MediaLibrary;

/**
 * Builds one notification from the data keys title, message, imageUrl and url; tapping it opens
 * LinkActivity with url as the intent data.
 */
public class GcmMessageHandler extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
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
             mBitmap = u.a(getBaseContext()).a(imageUrl).b();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed image load only drops the picture style; the notification is still shown.
            mBitmap = null;
        }
        try{
            Context mContext=getBaseContext();
            NotificationManager mNotifyMgr = (NotificationManager)  mContext.getSystemService(NOTIFICATION_SERVICE);
            ad.d notificationBuilder_PL = new ad.d(mContext)
                    .setSmallIcon(MediaLibrary.getLauncherIcon())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
            // With an image, it serves as both the expanded picture and the large icon.
            if (mBitmap !=null) {
                ad.b bigPictureStyle = new ad.b();
                bigPictureStyle.a(title);
                bigPictureStyle.b(message);
                bigPictureStyle.a(mBitmap);
                notificationBuilder_PL.setStyle(bigPictureStyle);
                notificationBuilder_PL.setLargeIcon(mBitmap);
            }
            Notification notification=notificationBuilder_PL.build();
            Intent intent=new Intent(getApplicationContext(), LinkActivity.class);
            intent.setData(Uri.parse(url));
            notification.contentIntent =PendingIntent.getActivity( getApplicationContext(), 0,intent,0);
            // A fixed id makes each new message replace the previous notification instead of
            // stacking.
            mNotifyMgr.notify(435345, notification);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
