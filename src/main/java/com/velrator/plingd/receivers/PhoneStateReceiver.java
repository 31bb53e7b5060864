/*
 * Pauses playback when a call rings or goes off-hook and resumes it when the phone returns to
 * idle. The "paused" string in "MyPrefs" records that this receiver did the pausing, so only a
 * pause it made is undone. On idle, music restarts only if that flag is set and nothing is
 * playing, and the flag is then cleared in every case.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velrator.plingd.service.MusicPlayerService;

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Log.i("PhoneStateReceiver", extras.toString());
        String state = extras.getString("state");
        Log.i("PhoneStateReceiver", "State: " + state);


        // Example for one incoming call: ringing pauses playback and sets the flag; the later
        // off-hook finds nothing playing and leaves the flag; idle then resumes playback.
        if ((state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // If nothing is playing when the call starts, no flag is set, so idle will not start
            // music the user had stopped.
            if (MusicPlayerService.isPlaying()) {
                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PAUSE");
                Log.d("ACTION_PAUSE","ACTION_PAUSE");
                context.startService(service);

                // commit() writes synchronously, so the flag is on disk before the idle broadcast
                // arrives.
                editor.putString("paused", "paused");
                editor.commit();
            }

        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String pausedFlag = preferences.getString("paused", "");

            if ( !MusicPlayerService.isPlaying()  && pausedFlag.equals("paused")) {
                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PLAY");
                Log.d("ACTION_PLAY","ACTION_PLAY");
                context.startService(service);

                // Overwritten with an empty string just below, so after any idle broadcast the
                // stored flag is always empty.
                editor.putString("paused", "play");
                editor.commit();
            }
            editor.putString("paused", "");
            editor.commit();
        }
    }
}
