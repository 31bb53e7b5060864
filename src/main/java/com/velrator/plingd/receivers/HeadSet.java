package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrator.plingd.service.MusicPlayerService;

/**
 * Pauses playback when a wired headset is unplugged (ACTION_HEADSET_PLUG with state 0).
 */
public class HeadSet extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            return;

        // state 0 is unplugged, 1 plugged; the pause is sent only while music is playing.
        int state = intent.getIntExtra("state", -1);
        if (state == 0 && MusicPlayerService.isPlaying()) {
            Intent service = new Intent(context, MusicPlayerService.class);
            service.setAction("com.velrator.PAUSE");
            Log.d("ACTION_PAUSE", "ACTION_PAUSE");
            context.startService(service);
        }
    }
}
