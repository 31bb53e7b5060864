/*
 * Registers the device again for push messages whenever the instance ID token is refreshed. It
 * gathers the device's ANDROID_ID and the first account name that matches an email pattern, then
 * hands both to GcmRegistrationTask.
 */
package com.velrator.plingd.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.velrator.plingd.extras.GcmRegistrationTask;

import java.util.regex.Pattern;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        // Stays null when no account matches, and is then passed on as null.
        String accountName=null;
        String deviceId= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        // The first matching account wins, in the order AccountManager returns them.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                Log.e("MSG",account.name);
                accountName = account.name;
                break;
            }
        }
        // Arguments are passed as accountName first, then deviceId.
        new GcmRegistrationTask(getApplicationContext(), true).execute(accountName, deviceId);
    }
}
