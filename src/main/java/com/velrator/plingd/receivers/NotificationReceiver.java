/*
 * Turns the integer "userAnswer" extra sent by notification buttons into player commands. 0
 * toggles play and pause based on MusicPlayerService.isPlaying, 1 sends NEXT, 2 sends PREV, 3
 * opens NavigationActivity on the music-player screen, and 4 sends CLOSE_NOTI to the service. Any
 * other value does nothing.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.service.MusicPlayerService;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // getInt returns 0 when the key is missing, so an intent without an answer acts as the
        // play/pause button.
        int user_answer = intent.getExtras().getInt("userAnswer");

        if(0 == user_answer)
        {
            if (!MusicPlayerService.isPlaying()) {
                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PLAY");
                Log.d("ACTION_PLAY","ACTION_PLAY");
                context.startService(service);
            }else {

                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PAUSE");
                Log.d("ACTION_PAUSE","ACTION_PAUSE");
                context.startService(service);
            }

        }else if(1 == user_answer){

            Intent service = new Intent(context, MusicPlayerService.class);
            service.setAction("com.velrator.NEXT");
            context.startService(service);
        }else if(2 == user_answer) {

            Intent service = new Intent(context, MusicPlayerService.class);
            service.setAction("com.velrator.PREV");
            context.startService(service);
        }
        else if(3 == user_answer)
        {
            Intent thisIntent = new Intent(context, NavigationActivity.class);

            thisIntent.putExtra("fragment","MusicPlayerActivity");
            // NEW_TASK is needed to start an activity from a receiver's context.
            thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(thisIntent);
        }
        else if(4 == user_answer)
        {
            Intent service = new Intent(context, MusicPlayerService.class);
            service.setAction("com.velrator.CLOSE_NOTI");
            context.startService(service);
        }
    }

}
