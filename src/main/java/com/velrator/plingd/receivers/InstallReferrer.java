/*
 * Saves the "referrer" extra of the broadcast under "REFERRER_ID" in the "MyPrefs" preferences,
 * then opens SplashActivity in a new task, clearing activities above an existing splash instance.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrator.plingd.activity.SplashActivity;

/**
 * Stores the install referrer and opens the splash screen.
 */
public class InstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the referrer string
        String referrer = intent.getExtras().getString("referrer");

        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the splash can read the value straight away.
        preferences.edit().putString("REFERRER_ID", referrer ).apply();

        Log.w("TAG", "Referrer is: "+ referrer);

        Intent splashIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(splashIntent);
    }
}
