package com.velrator.plingd.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;

import com.velrator.plingd.extras.AuditUploadTask;
import com.velrator.plingd.extras.ExpiryChecker;
import com.velrator.plingd.extras.GcmRegistrationTask;
import com.velrator.plingd.extras.OfferSyncTask;
import com.velrator.plingd.util.MediaLibrary;

/**
 * The launcher (also opened by InstallReferrer): sets the art folder, signs the device up when it
 * has no UID yet, starts the sync tasks, then opens NavigationActivity and finishes.
 * The tasks run one after another on AsyncTask's serial executor, so the sync requests go out
 * after the signup has stored the UID.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppSettings.artDir (the art folder) is what offers, ads and album art files live in.
        MediaLibrary.getArtDir(this);

        Context app = getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (prefs.getString("UID", null) == null) {
            // The same signup MyInstanceIDListenerService makes on a token refresh, with the
            // first e-mail account as the user's name.
            String accountName = null;
            for (Account account : AccountManager.get(app).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    accountName = account.name;
                    break;
                }
            }
            new GcmRegistrationTask(app, false).execute(accountName, deviceId);
        }

        new OfferSyncTask(app).execute();
        new AuditUploadTask(app).execute(deviceId);
        new ExpiryChecker(app).execute();

        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }
}
