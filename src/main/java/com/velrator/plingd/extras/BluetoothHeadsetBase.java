package com.velrator.plingd.extras;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Listens to the platform's Bluetooth headset and SCO audio broadcasts and turns them into
 * callbacks: SCO audio connected / disconnected, a headset audio state change, and a headset
 * disconnect (which should pause playback).
 */
public abstract class BluetoothHeadsetBase {

    protected Context context;

    private BroadcastReceiver receiver;

    public BluetoothHeadsetBase(Context context) {
        this.context = context;
    }

    /** Starts listening; a second call does nothing. */
    public void start() {
        if (receiver != null)
            return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        onScoConnected();
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        onScoDisconnected();
                    }
                } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    onAudioEvent();
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED) {
                        onBluetoothPause();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public abstract void onScoConnected();

    public abstract void onScoDisconnected();

    public abstract void onAudioEvent();

    /** The headset went away: playback should pause. */
    public abstract void onBluetoothPause();
}
