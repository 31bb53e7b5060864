package com.velrator.plingd.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;

import com.velrator.plingd.event.MessageConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base activity that shows snackbars from MessageConfig events and unregisters from the default
 * EventBus in onDestroy.
 */
@SuppressLint("Registered")
public class EventActivity extends AppCompatActivity {

    View rootView;
    Pair<Snackbar, Integer> pendingSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBus();
        rootView = null;
    }

    // Dismiss events close the matching snackbar; any other event shows a new one
    @Subscribe
    public void onEvent(com.velrator.plingd.event.MessageConfig messageConfig) {
        // A Dismiss closes the tracked snackbar only when its messageId equals the one stored at
        // show time. The messageId acts as the matching key.
        if (messageConfig.severity.equals(MessageConfig.MessageType.Dismiss)) {
            try {
                if (pendingSnackbar != null && pendingSnackbar.first != null && pendingSnackbar.second.equals(messageConfig.messageId))
                    pendingSnackbar.first.dismiss();
            } catch (Exception ex) {
            }
        } else {
            // Only the latest snackbar is tracked, so an earlier one can no longer be dismissed by
            // event.
            pendingSnackbar = new Pair<>(com.velrator.plingd.util.MediaLibrary.showMessageSnackbar(rootView, messageConfig), messageConfig.messageId);
        }
    }
}
