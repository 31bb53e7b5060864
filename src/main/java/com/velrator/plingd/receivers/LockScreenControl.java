/*
 * Turns media-button presses into commands for MusicPlayerService, sent with startService. Only
 * ACTION_DOWN events of ACTION_MEDIA_BUTTON intents are handled. Headset-hook and play/pause keys
 * toggle playback, but a press within 250 ms of the previous one sends NEXT instead. The press
 * times are static, so they are shared by all instances for the life of the process. Play, pause
 * and stop keys act only when the playback state makes them meaningful, while next and previous
 * always send.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.velrator.plingd.service.MusicPlayerService;

public class LockScreenControl extends BroadcastReceiver {
    /**
     * Time of the previous toggle-key press in milliseconds. It starts at 0, so the first press
     * gives a huge difference and always toggles.
     */
    static long lastKeyTime = 0;
    static long currentKeyTime = 0;
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
            return;

        KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);


        // Filtering to key-down events keeps one press and release from producing two commands.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return;

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Example: presses at 1000 and 1200 give a difference of 200, so the second press
                // sends NEXT, while the first press has already toggled playback. A third press at
                // 1500 gives 300 and toggles again.
                currentKeyTime = System.currentTimeMillis();
                long timeDiff = currentKeyTime - lastKeyTime;
                // This is updated on every press, including one that sent NEXT, so presses at 0,
                // 100 and 200 ms toggle once and then send NEXT twice.
                lastKeyTime = currentKeyTime;
                // a second press within 250 ms skips to the next track
                if(timeDiff < 250)
                {
                    Intent nextIntent = new Intent(context, MusicPlayerService.class);
                    nextIntent.setAction("com.velrator.NEXT");
                    context.startService(nextIntent);
                }else {
                    if (!MusicPlayerService.isPlaying()) {
                        Intent service = new Intent(context, MusicPlayerService.class);
                        service.setAction("com.velrator.PLAY");
                        Log.d("ACTION_PLAY", "ACTION_PLAY");
                        context.startService(service);
                    } else {
                        Intent service = new Intent(context, MusicPlayerService.class);
                        service.setAction("com.velrator.PAUSE");
                        Log.d("ACTION_PAUSE", "ACTION_PAUSE");
                        context.startService(service);

                    }
                }
                Log.e("TAG", ">> " + timeDiff);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!MusicPlayerService.isPlaying()) {
                    Intent service = new Intent(context, MusicPlayerService.class);
                    service.setAction("com.velrator.PLAY");
                    Log.d("ACTION_PLAY", "ACTION_PLAY");
                    context.startService(service);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                if (MusicPlayerService.isPlaying()) {
                    Intent service = new Intent(context, MusicPlayerService.class);
                    service.setAction("com.velrator.PAUSE");
                    Log.d("ACTION_PAUSE","ACTION_PAUSE");
                    context.startService(service);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Intent nextIntent = new Intent(context, MusicPlayerService.class);
                nextIntent.setAction("com.velrator.NEXT");
                context.startService(nextIntent);

                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Intent previousIntent = new Intent(context, MusicPlayerService.class);
                previousIntent.setAction("com.velrator.PREV");
                context.startService(previousIntent);

                break;

            // Stop sends the same pause action as the pause key.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (MusicPlayerService.isPlaying()) {
                    Intent service = new Intent(context, MusicPlayerService.class);
                    service.setAction("com.velrator.PAUSE");
                    Log.d("ACTION_PAUSE","ACTION_PAUSE");
                    context.startService(service);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the runtime class's fully qualified name, which is the subclass name when called on
     * a subclass.
     */
    public String getClassName()
    {
        return  this.getClass().getName();
    }

}
