/*
 * Runs on a background thread to register the device. It first gets a GCM token, reusing the
 * stored one unless forceRefresh is set or the server never confirmed it, and subscribes a new
 * token to one topic per region. It then posts a signup with email params[0], device id params[1],
 * the token, the referrer and any known UID. A reply carrying a UUID stores the user data and
 * marks the token as sent. Any other reply or error clears that mark. The hooks let subclasses
 * react, and they are called on the worker thread.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.PlingdApp;
import com.velrator.plingd.R;
import com.velrator.plingd.model.SignupRequest;
import com.velrator.plingd.model.SignupResponse;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

public class GcmRegistrationTask  extends AsyncTask<String, Void, Void> {

    Context context;
    /**
     * When true, a new token is always fetched and subscribed, even if one was already sent.
     */
    private Boolean forceRefresh = false;

    /**
     * Empty hook for subclasses, called on the worker thread after the signup data is saved.
     */
    protected void onRegisterSucceeded(){

    }

    protected void onRegisterFailed(){

    }


    @Override
    protected Void doInBackground(String... params) {
        String token = null;

        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Changes made through this editor are committed only once, in whichever signup branch
        // runs.
        SharedPreferences.Editor editor = prefs.edit();


        try {

            try {

                token = prefs.getString("gcmToken", null);
                boolean sentTokenToServer = prefs.getBoolean("sentTokenToServer", false);
                // fetch a new token unless a stored one has already reached the server
                if(token == null || forceRefresh  || !sentTokenToServer) {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    Log.i("DoReg", "GCM Registration Token received");
                    // Saved at once through a separate editor, so the new token survives even if
                    // signup fails later.
                    prefs.edit().putString("gcmToken",token).apply();


                    GcmPubSub pubSub = GcmPubSub.getInstance(context);
                    for (String region : AppSettings.regions) {
                        // Topics are subscribed only when a new token was fetched, not for a
                        // reused one.
                        pubSub.subscribe(token, "/topics/" + region, null);
                    }
                }
            } catch (Exception e) {
                Log.d("DoReg", "Failed to complete token refresh", e);
                // A failed token step does not stop signup. The request then carries the stored
                // token or null.
                prefs.edit().putBoolean("sentTokenToServer", false).apply();
            }

            Gson gson = new GsonBuilder().create();

            SignupRequest reqs = new SignupRequest();
            reqs.setEmail(params[0]);
            reqs.setVersion("1.2");
            reqs.setDeviceId(params[1]);
            reqs.setGcmToken(token);
            reqs.setReferrer(prefs.getString("REFERRER_ID", null));

            String uid = prefs.getString("UID", null);
            // Sending an existing UID keeps the same identity on re-signup.
            if(uid != null){
                reqs.setUuid(uid);
            }

            String postData = gson.toJson(reqs);

            String response = ApiClient.postForString(context, "https://service.example/pds/api/signup", postData);
            SignupResponse signUpRS = gson.fromJson(response, SignupResponse.class);
            if (signUpRS != null && signUpRS.getUuid() != null) {

                editor.putString("UID", signUpRS.getUuid());
                if (signUpRS.isNew()) {
                    // The cast needs the context to be the PlingdApp application; any other
                    // context throws, and the outer catch treats that as a failed registration.
                    Tracker tracker = ((PlingdApp) context).getTracker();
                    tracker.setScreenName("DoRegistration");
                    tracker.send(new HitBuilders.ScreenViewBuilder()
                            .set("&cd", "DoRegistration")
                            .set("userId",prefs.getString("UID",null))
                            .set("firsttime","true")
                            .build());
                }
                editor.putString("UID", signUpRS.getUuid());
                editor.putBoolean("userstatus", signUpRS.isNew());
                editor.putLong("SINGUPTS", signUpRS.getTimeStamp());
                // The token is marked as sent only if one was actually included in the request.
                if (token != null)
                    editor.putBoolean("sentTokenToServer",true);
                editor.apply();
                onRegisterSucceeded();

            } else {
                // Leaving sentTokenToServer false makes the next run fetch a new token.
                editor.putBoolean("registered", false);
                editor.putBoolean("sentTokenToServer", false);
                editor.apply();
                onRegisterFailed();
            }
        }catch (Exception e) {
            Log.e("TAG", e.getMessage(), e);
            // A later run then fetches a new token, because this flag is false.
            prefs.edit().putBoolean("sentTokenToServer", false).apply();
            onRegisterFailed();
        }
        return null;
    }

    public GcmRegistrationTask(Context context, boolean forceRefresh){
        this.context = context;
        this.forceRefresh = forceRefresh;
    }
}
