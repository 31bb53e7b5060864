/*
 * Receives media-button broadcasts and turns them into MusicPlayerService commands. It acts only
 * on key-up events for play, pause, next and previous. It reads MusicPlayerService.isPlaying() to
 * skip play and pause commands that would not change the state, and to turn next into play when
 * nothing is playing.
 */
package com.velrator.plingd.extras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.velrator.plingd.service.MusicPlayerService;

public class BlueToothHeadset extends BroadcastReceiver{


    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();
            // Acting only on key-up gives a single command per button press, not one for the press
            // and one for the release.
            if (action != KeyEvent.ACTION_UP) {
                return;

            }


                // A play press while already playing sends nothing.
                if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                    if(!MusicPlayerService.isPlaying())
                    {

                        Intent i = new Intent(context, MusicPlayerService.class);
                        i.setAction("com.velrator.PLAY");
                        Log.d("ACTION_PLAY", "ACTION_PLAY");
                        context.startService(i);
                    }

                } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {

                    if(MusicPlayerService.isPlaying())
                    {

                        Intent i = new Intent(context, MusicPlayerService.class);
                        i.setAction("com.velrator.PAUSE");
                        Log.d("ACTION_PAUSE", "ACTION_PAUSE");
                        context.startService(i);
                    }

                }else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {

                        // When stopped, next starts playback instead of skipping a track.
                        if (!MusicPlayerService.isPlaying()) {

                            Intent i = new Intent(context, MusicPlayerService.class);
                            i.setAction("com.velrator.PLAY");
                            Log.d("ACTION_PLAY", "ACTION_PLAY");
                            context.startService(i);
                        } else {
                            Intent i = new Intent(context, MusicPlayerService.class);
                            i.putExtra("next", true);


                            i.setAction("com.velrator.NEXT");

                            context.startService(i);

                        }

                }else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                        // Previous is always sent, whether or not music is playing.
                        Intent i = new Intent(context, MusicPlayerService.class);
                        i.putExtra("prev", true);

                        i.setAction("com.velrator.PREV");


                        context.startService(i);
                }


        }catch (Exception e)
        {

        }

    }
}
