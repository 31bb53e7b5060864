/*
 * Uploads pending audit rows to the usage endpoint in batches of up to 100, on a background
 * thread. Each pass reads rows with ack=0 and copies them into AuditItem records. It wraps them
 * with the stored UID, the device id from the first execute argument and a version string, then
 * posts the JSON through ApiClient. An accepted reply records the time under OFFERSYNC in MyPrefs,
 * a key OfferSyncTask also writes, and marks the batch acknowledged. The loop ends on an empty
 * read or the fifth pass, purging ack=1 rows first, or on any exception, without purging.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.model.AuditItem;
import com.velrator.plingd.model.AuditList;
import com.velrator.plingd.model.DeviceAuditRS;
import com.velrator.plingd.model.UsageResponse;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.util.ApiClient;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AuditUploadTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public AuditUploadTask(Context ctx) {
        this.context = ctx;
    }

    /**
     * params[0] must hold the device id; calling execute with no arguments throws inside the try,
     * lands in the generic catch and ends the task after logging.
     */
    protected Void doInBackground(String... params) {
        int tries = 0;

        do {
            tries++;
            try {

                List<Audit> audits = SQLiteUtils.rawQuery(Audit.class, "Select * from Audit where ack=0 limit 100;", null);
                if(audits != null && audits.size() > 0) {

                    List<AuditItem> auditsLocal = new ArrayList<>();

                    for(Audit a: audits) {
                        AuditItem auditx = new AuditItem();
                        auditx.setT(a.type);
                        auditx.setV1(a.value1);
                        auditx.setV2(a.value2);
                        auditx.setV3(a.value3);
                        auditx.setLa(a.latitude);
                        auditx.setLo(a.longitude);
                        auditx.setD(a.date);

                        auditsLocal.add(auditx);
                    }

                    Gson gson = new GsonBuilder().create();
                    SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    String uid = pref.getString("UID", null);

                    DeviceAuditRS audlist = new DeviceAuditRS();
                    audlist.setUuid(uid);
                    audlist.setDeviceId(params[0]);

                    AuditList al = new AuditList();
                    al.setAudits(auditsLocal);
                    audlist.setAudits(al);
                    audlist.setVersion("1.2");

                    String postData = gson.toJson(audlist);

                    String json = ApiClient.postForString(this.context, "https://service.example/pds/api/usage", postData);
                    UsageResponse response = gson.fromJson(json, UsageResponse.class);

                    // A null reply or a false status leaves the batch unacknowledged, so the next
                    // pass reads pending rows again; a body Gson can't parse throws and ends the
                    // task.
                    if(response != null && response.isStatus()) {
                        Log.i("USAGETASK", "Usage Synched");
                        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                                .edit().putLong("OFFERSYNC", Calendar.getInstance().getTimeInMillis()).apply();

                        // The saves share one transaction, so the whole batch commits together at
                        // endTransaction.
                        ActiveAndroid.beginTransaction();
                        for (Audit aa : audits) {
                            aa.acknowledged = true;
                            aa.save();
                        }

                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                    }
                }

                // Keeps uploading batches while rows remain, at most five times
                if(audits == null || audits.size() == 0 || tries >= 5) {
                    ActiveAndroid.beginTransaction();

                    // Acknowledged rows are cleared only here; leaving through either catch skips
                    // this purge, so they stay until a later run reaches this point.
                    new Delete().from(Audit.class).where("ack = ?", 1).execute();

                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                    break;
                }
            }
            catch (UnknownHostException ex) {
                // An unresolvable host stops the task at once instead of using up the remaining
                // passes.
                Log.e("PE", ex.getMessage(), ex);
                break;
            }
            catch(Exception ex) {
                Log.e("PE", ex.getMessage(), ex);
                break;
            }

        } while (true);
        return null;
    }

}
