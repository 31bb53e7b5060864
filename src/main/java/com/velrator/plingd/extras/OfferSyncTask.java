/*
 * Synchronises offers with the server and caches their media. doInBackground reports every stored
 * OfferDn's counts and flags with the UID, posts them to the offer endpoint, then applies the
 * reply. That means the sync time, the PREF_OFFERS active flag, deletions, returned offers saved
 * with a JPEG image at artDir/OF_<id>, and a purge of expired rows. It then starts
 * AudioDownloadThread, which fetches each offer's audio into artDir/.AU_<id>, possibly after the
 * task has returned. onSyncFailed and onSyncFinished are empty hooks for subclasses, called on the
 * background thread; onSyncFinished runs after context is set to null.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.model.Offer;
import com.velrator.plingd.model.OfferListRS;
import com.velrator.plingd.model.OffersRequest;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OfferSyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Parsed reply of the last post; null until the post completes.
     */
    OfferListRS response;
    Context context;

    public OfferSyncTask(Context ctx) {
        this.context = ctx;
    }
    protected Void doInBackground(Void... params) {
        try {
            final Gson gson = new GsonBuilder().create();

            OffersRequest rq = new OffersRequest();
            List<OfferDn> cur = new Select().from(OfferDn.class).execute();
            List<Offer> curOffers = new ArrayList<>();

            for(OfferDn offer: cur) {
                Offer ot = new Offer();
                ot.setaCount(offer.aCount);
                ot.setdCount(offer.dCount);
                ot.setvCount(offer.vCount);
                ot.setId(String.valueOf(offer.externalId));
                ot.setLike(offer.likeCount);
                ot.setRecommended(offer.ready);
                curOffers.add(ot);
            }

            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            String uid = pref.getString("UID", null);

            rq.setCurrent(curOffers);
            rq.setUuid(uid);
            rq.setVersion("1.2");
            String postData = gson.toJson(rq);



            try {
                String json = ApiClient.postForString(context, "https://service.example/pds/api/offer", postData);
                this.response = gson.fromJson(json, OfferListRS.class);

                // The sync time is stored only when the reply carries no error code, null or
                // empty.
                if (response != null && (response.getErrorCode() == null || "".equals(response.getErrorCode()))) {
                    Log.i("GetOffers", "Offers Synched");
                    context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                            .edit().putLong("OFFERSYNC", Calendar.getInstance().getTimeInMillis()).apply();
                }

                // Offers are applied whenever the list is present, even if an error code was set.
                if(response != null  && response.getOffers() != null) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();

                    editor.putBoolean("PREF_OFFERS", response.getIsActive());
                    editor.apply();

                    if(response.getDeletedOffers() != null) {
                        deleteOffers(response.getDeletedOffers());
                    }

                    for(Offer offer: response.getOffers()) {
                        try {
                            // The image is fetched only when saveOffer returns non-null; Picasso's
                            // get() loads synchronously, which works here on the background
                            // thread, and each offer's failure is logged without stopping the
                            // rest.
                            if (MediaLibrary.saveOffer(offer, true, gson) != null) {
                                String filename = AppSettings.artDir + "/OF_" + offer.getId();
                                Bitmap bmp = Picasso.with(context).load(offer.getImage()).get();
                                FileOutputStream out = new FileOutputStream(filename);
                                bmp .compress(Bitmap.CompressFormat.JPEG, 100, out);

                                out.close();
                            }
                        } catch (Exception e) {
                            Log.e("GetOffers", e.getMessage(), e);
                        }
                    }
                }

                // Reached whenever the post and parse succeed, regardless of the error code.
                AppSettings.lastSyncTime = new Date().getTime();
                purgeExpiredOffers();

                // The thread is not joined, so audio downloads can still be running after
                // onSyncFinished.
                Thread downloadThread = new AudioDownloadThread();
                downloadThread.start();
            }
            catch (Exception ex) {
                Log.e("GetOffers", ex.getMessage(), ex);
                onSyncFailed();
                this.context = null;
                return null;
            }
        }
        catch(Exception exx){

        }
        // A failure outside the inner try, such as while building the request, is swallowed and
        // still ends here, calling onSyncFinished rather than onSyncFailed.
        this.context = null;
        onSyncFinished();
        return null;
    }

    /**
     * Deletes each listed id with its own statement inside one transaction, so all deletions
     * commit together.
     */
    private void deleteOffers(List<Integer> deletedOffers) {
        ActiveAndroid.beginTransaction();

        for(Integer deleted: deletedOffers) {
            String query = "delete from offer where eid = " + deleted;
            SQLiteUtils.execSql(query);
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    protected void onSyncFinished() {}
    protected void onSyncFailed() {}

    // Removes offers whose end date passed more than a day ago (five days when li = 1), with their files
    public static void purgeExpiredOffers() {
        // The same timestamp feeds both queries, so the rows whose files are removed are the rows
        // then deleted. Example: an offer with li = 0 that ended two days ago is removed, while
        // with li = 1 it stays until five days have passed.
        long time = Calendar.getInstance().getTimeInMillis();
        String query = "delete from offer where ( (ed + 86400000) < " + time + " and li <> 1 ) OR ((ed + 432000000) < " + time + " and li = 1) ";
        String selectQuery = "select * from offer where ( (ed + 86400000) < " + time + " and li <> 1 ) OR ((ed + 432000000) < " + time + " and li = 1) ";

        // Files go first, both the audio and the image copy, because the rows holding externalId
        // are gone after the delete.
        List<OfferDn> oList = SQLiteUtils.rawQuery(OfferDn.class, selectQuery, null);
        for(OfferDn o: oList) {
            File f = new File(AppSettings.artDir + "/.AU_" + o.externalId);
            if(f.exists()) {
                f.delete();
            }

            File ft = new File(AppSettings.artDir + "/OF_" + o.externalId);
            if(ft.exists()) {
                ft.delete();
            }
        }

        SQLiteUtils.execSql(query);
    }


    /**
     * A non-static inner class, so each instance holds a reference to its OfferSyncTask.
     */
    class AudioDownloadThread extends Thread {
        public AudioDownloadThread() {
        }

        @Override
        public void run() {
            // Walks every stored offer, not only those returned by this sync.
            List<OfferDn> offers = new Select().from(OfferDn.class).execute();
            for(OfferDn offer: offers) {
                try {
                    if (offer.audioUrl != null) {

                        File of = new File(AppSettings.artDir + "/.AU_" + offer.externalId);

                        // An existing file counts as downloaded, and a stale downloaded flag
                        // is set to match.
                        if(of.exists()) {
                            if(!offer.downloaded) {
                                offer.downloaded = true;
                                offer.save();
                            }
                            continue;
                        }

                        URL url = new URL(offer.audioUrl);
                        String filename = AppSettings.artDir + "/.AU_" + offer.externalId;

                        InputStream inputStream = new BufferedInputStream(url.openStream());
                        // The whole download is buffered in memory and written in one go, so the
                        // target file is created only after the stream has been fully read.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int n;
                        while ( -1!=(n=inputStream.read(buffer)) ) {
                            byteArrayOutputStream.write(buffer, 0, n);
                        }

                        byteArrayOutputStream.close();
                        inputStream.close();

                        byte[] response = byteArrayOutputStream.toByteArray();
                        FileOutputStream fos = new FileOutputStream(filename);
                        fos.write(response);
                        fos.close();

                        // downloaded is set only after the file has been written.
                        offer.downloaded = true;
                        offer.save();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Plingd", e.getMessage(), e);
                }
            }
        }
    }


}
