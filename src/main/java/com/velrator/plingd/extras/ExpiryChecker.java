/*
 * Runs on a background thread to refresh the explicitFlag of songs whose e value is before a
 * shifted date. It sends their external ids, the stored UID and a version string as JSON in one
 * POST. It then copies the values from the response's eMap back into the matching songs inside a
 * single transaction. The task stops early when no song matches or the map is empty, and any
 * exception is only logged.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.model.ExpiryRequest;
import com.velrator.plingd.model.PlayCountRS;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.ApiClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpiryChecker extends AsyncTask<Void, Void, Void> {

    Context context;

    @Override
    protected Void doInBackground(Void... params) {
        try {


            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date today = new Date();
            // The fixed offset is added before formatting, so the cutoff is a shifted yyyyMMdd
            // string rather than today.
            today.setTime(today.getTime() + -813934592L);
            String days = dateFormat.format(today);

            List<Song> songs = new Select().from(Song.class).where("e < ?",days).execute();
            // No songs means no request is sent.
            if(songs == null || songs.size() <= 0){
                return null;
            }



            List<Long> externalIds = new ArrayList<>();
            for(Song s : songs){
                externalIds.add(s.externalId);
            }

            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            ExpiryRequest expr = new ExpiryRequest();

            expr.setSongIds(externalIds);
            // UID is null until a signup has stored one.
            expr.setUuid(prefs.getString("UID", null));
            expr.setVersion("1.2");

            Gson gson = new GsonBuilder().create();
            String PostContent = gson.toJson(expr);
            String response = ApiClient.postForString(context, "https://service.example/pds/api/expiry", PostContent);


            // Gson returns null for a null response, and the next line then throws into the catch
            // below.
            PlayCountRS rs = gson.fromJson(response, PlayCountRS.class);

            if (rs.geteMap() == null || rs.geteMap().isEmpty()) {
                return null;
            }

            ActiveAndroid.beginTransaction();

            for(Song song : songs){
                    // Only songs with an entry whose value differs from the stored flag are saved;
                    // the rest are left unwritten.
                    if (rs.geteMap().get(song.externalId) != null && song.explicitFlag != rs.geteMap().get(song.externalId)) {
                    song.explicitFlag = rs.geteMap().get(song.externalId);
                    song.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();


        }catch (Exception ex){
            Log.e("TAG", ex.getMessage(), ex);
        }


        return null;
    }

    public ExpiryChecker(Context context) {

        this.context = context;

    }
}
