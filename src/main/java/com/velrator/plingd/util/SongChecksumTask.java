/*
 * Checks a downloaded song file in the background and, if its MD5 matches the expected checksum,
 * records it as downloaded in the database. run builds the file path from the download directory,
 * the song's externalId and the quality preference, then calls verifyChecksum. On a match, run
 * reloads the song row by id, sets its download state to 1 or 2 according to a preference, saves
 * an audit entry, and stores the quality and path. A failed check leaves the row untouched, and an
 * exception is logged with no change.
 */
package com.velrator.plingd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SongChecksumTask extends Thread {

    private static String TAG ="MusicApp:PW";

    Context context;
    Song song ;
    int position ;
    String checksumKey ;
    public SongChecksumTask(Context context, Song song, int pos, String checksumKey) {
        this.context = context ;
        this.song = song;
        this.position = pos;
        this.checksumKey = checksumKey;
    }

    public void run(){
        try{
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
            // For example, with externalId 42 and the default quality "h", the path is the
            // download directory followed by "/.42_C_h".
            String downloadPath  = MediaLibrary.getDownloadDir(context)+ "/."+song.externalId+"_C_"+pref.getString("PREF_SONG_QUALITY", "h");
            SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // verify checksum ;
            if(verifyChecksum(downloadPath, song, checksumKey)){

                // Reloads the stored row instead of using the song passed in, so the state check
                // below sees the current database value.
                Song foundSong = new Select().from(Song.class).where("Id = ? ", song.getId()).executeSingle();

                // leave songs in state 1 or 5 untouched
                if (foundSong.downloaded != 1 && foundSong.downloaded != 5) {
                    // If config option add to my songs is enabled then make it official
                    if(prefs.getBoolean("PREF_ADD_TO_MYSONGS", false)){
                        // With PREF_ADD_TO_MYSONGS on, the state becomes 1 and the audit type is
                        // "SODW"; otherwise the state becomes 2 with type "SOCH".
                        foundSong.downloaded  = 1 ;
                        Audit audit = new Audit();
                        audit.type = "SODW";
                        audit.value1 = String.valueOf(song.externalId);
                        MediaLibrary.saveAudit(audit);

                    }else {
                        foundSong.downloaded  = 2 ;

                        // create audit entry
                        Audit audit = new Audit();
                        audit.type = "SOCH";
                        audit.value1 = String.valueOf(song.externalId);
                        MediaLibrary.saveAudit(audit);
                    }
                    // Uses the same key and default as the path, so the stored quality matches the
                    // file name.
                    foundSong.quality = pref.getString("PREF_SONG_QUALITY", "h");
                    foundSong.path = downloadPath;
                    foundSong.save();
                }
            }

        }catch(Exception ex){
            // Also catches a null foundSong when no row has that id.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }


    /**
     * Returns true only when the file's MD5 hex string equals the entry for checkSumKey. Any
     * exception, such as a missing file or unparsable JSON, makes it return false.
     */
    private boolean verifyChecksum(String filePath, Song song, String checkSumKey) {
        InputStream is = null ;
        boolean isChecksumValid = true ;
        int BUFFER_SIZE = 4096;
        try {
            // parse json
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Gson gson = new GsonBuilder().create();
            // If checksums is null, Gson returns a null map and c.get throws, which ends in false.
            // A missing key gives null, so equals is false.
            Map<String,String> c = gson.fromJson(song.checksums,type);
            String selectedChecksum = c.get(checkSumKey);
            File file = new File(filePath);
            is = new FileInputStream(file);

            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[BUFFER_SIZE];

            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }

            BigInteger bigInt = new BigInteger(1, digest.digest());
            // BigInteger drops leading zero bytes, so a digest that starts with 0x0a prints only
            // 31 digits; %032x pads it back to 32. The digits come out lowercase, so the
            // comparison below is case-sensitive.
            String checksumStr = String.format("%032x", bigInt);
            Log.d(TAG,"File sum : " + checksumStr + " Song Cksum : " + selectedChecksum ) ;
            isChecksumValid = checksumStr.equals(selectedChecksum);
        } catch (Exception e) {
            isChecksumValid = false;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {}
        }
        return isChecksumValid ;
    }

}
