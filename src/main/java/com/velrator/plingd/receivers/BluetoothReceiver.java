/*
 * Listens for Bluetooth audio broadcasts and asks MusicPlayerService to pause when an audio link
 * drops, by starting the service with the "com.velrator.PAUSE" action. A2DP and headset state
 * changes pause only on a disconnected state and only while the service reports playback. The
 * headset force-off action pauses without checking playback. The audio manager field is refreshed
 * on every broadcast, so nothing carries over between calls.
 */
package com.velrator.plingd.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.velrator.plingd.service.MusicPlayerService;

/**
 * Pauses playback when a Bluetooth audio device disconnects.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BluetoothReceiver","onReceive - BluetoothBroadcast");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String action = intent.getAction();


        if ( action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            // A missing state extra defaults to 0, the value of STATE_DISCONNECTED, so an intent
            // without the extra is handled as a disconnect.
            int newA2DPState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

            if(newA2DPState == BluetoothProfile.STATE_DISCONNECTED && MusicPlayerService.isPlaying())
            {
                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PAUSE");
                Log.d("ACTION_PAUSE","ACTION_PAUSE");
                context.startService(service);
            }
        }

        // The headset action and its state extra are written as literal strings rather than SDK
        // constants, and follow the same default-0 rule as the A2DP branch.
        if ( action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
            int newA2DPState = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);

            if(newA2DPState == BluetoothProfile.STATE_DISCONNECTED && MusicPlayerService.isPlaying())
            {
                Intent service = new Intent(context, MusicPlayerService.class);
                service.setAction("com.velrator.PAUSE");
                Log.d("ACTION_PAUSE","ACTION_PAUSE");
                context.startService(service);
            }
        }

        // Force-off sends a pause even when nothing is playing.
        if ( action.equals("android.bluetooth.headset.action.FORCE_OFF"))
        {
            Intent service = new Intent(context, MusicPlayerService.class);
            service.setAction("com.velrator.PAUSE");
            Log.d("ACTION_PAUSE","ACTION_PAUSE");
            context.startService(service);
        }

    }
}
