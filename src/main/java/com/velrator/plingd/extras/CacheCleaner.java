/*
 * Runs on a background thread to prune the song database and two file folders, and the caller must
 * pass those two folder paths in order. Several ActiveAndroid transactions run in sequence. The
 * first removes songs whose e value is before today, with their files and playlist links, and
 * posts a sticky EXPIREDSONG event. The next removes songs marked 6 and then releases cached files
 * (state 2). Song records are then matched against files on disk, and files in params[0] and
 * params[1] that no record keeps are deleted. The first exception ends the run and is only logged.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.ResponseResult;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CacheCleaner  extends AsyncTask<String, Void, Void> {

    Context context;

    @Override
    protected Void doInBackground(String... params) {
        try {

            // Fixed-width yyyyMMdd digits sort the same as text and as numbers, so "earlier than"
            // becomes a plain less-than in SQL.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String today = dateFormat.format(new Date());


            ActiveAndroid.beginTransaction();


            // today is joined into the SQL without quotes, so e is compared with it as a number.
            // Links go first so that the next statement can drop any playlist left with no songs.
            SQLiteUtils.execSql("delete from PlayListSong where song in (Select Id from Song where e < " + today + ")");
            SQLiteUtils.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");


            // Selected after the link rows are gone but before the song rows are deleted, with the
            // same date test as a bound parameter.
            List<Song> songs = new Select().from(Song.class).where("e < ?",today).execute();
            // Posted once, however many songs expired; sticky so a subscriber that registers later
            // still receives it.
            if(songs.size() > 0 ){
                ResponseResult rs = new ResponseResult();
                rs.errorCode = ResponseResult.ErrorCode.EXPIREDSONG;
                EventBus.getDefault().postSticky(rs);
            }

            for(Song s : songs){
                if(s.path != null){
                    File f = new File(s.path);
                    if(f.exists()){
                        f.delete();
                    }
                }

                // The row is deleted even when path is null or the file was already missing.
                s.delete();
            }


            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            ActiveAndroid.beginTransaction();

            // Same order as above: links, then empty playlists, then the songs themselves. No
            // files are touched for state 6.
            SQLiteUtils.execSql("delete from PlayListSong where song in (Select id from Song where IsDownloaded = 6)");
            SQLiteUtils.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");
            SQLiteUtils.execSql("delete from Song where IsDownloaded = 6");


            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            SharedPreferences prefs =  context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // A missing key counts as true, so by default every cached file is cleared.
            boolean  clearCache = Boolean.valueOf(prefs.getBoolean("PREF_CLEAR_CACHE", true));
            if(clearCache){
                ActiveAndroid.beginTransaction();

                List<Song> songsCache = new Select().from(Song.class).where("IsDownloaded = 2").execute();
                for(Song s : songsCache){
                    File f = new File(s.path);
                    if(f.exists()){
                        f.delete();
                        // State is reset only when a file was really deleted. Rows whose file is
                        // already gone keep 2 here and are reset by the reconciliation further
                        // down.
                        s.downloaded = 0;
                        s.save();
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            }else{
                ActiveAndroid.beginTransaction();

                Date fiveDaysAgo = new Date();
                // 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which still fits in an int.
                fiveDaysAgo.setTime(fiveDaysAgo.getTime() - 5 * 24 * 60 * 60 * 1000);
                String days = dateFormat.format(fiveDaysAgo);

                // lp is compared as a yyyyMMdd string, so only cache entries last played more than
                // five days ago are freed.
                List<Song> songsCache = new Select().from(Song.class).where("IsDownloaded = 2 and lp < ?",days).execute();
                for(Song s : songsCache){
                    File f = new File(s.path);
                    if(f.exists()){
                        f.delete();
                        s.downloaded = 0;
                        s.save();
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            }




            //clean if there is no reference in database
            List<Song> downloadedSongs = new Select().from(Song.class).where("IsDownloaded > 0 OR IsDownloaded = -3").execute();

            // Paths of records whose file still exists; the folder scan below keeps exactly these.
            List<String> files = new ArrayList<String>();
            ActiveAndroid.beginTransaction();
            for (Song downloadedSong : downloadedSongs) {
                File f=new File(downloadedSong.path);
                if (!f.exists()) {
                    // A missing cache file (2) goes back to 0. Any other selected state, including
                    // 1 and -3, becomes -1.
                    if (downloadedSong.downloaded == 2) {
                        downloadedSong.downloaded = 0;
                    }else {
                        downloadedSong.downloaded = -1;
                    }
                    downloadedSong.save();
                }else{
                    files.add(downloadedSong.path);
                }
            }

            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();


            File folder = new File(params[0]);
            File[] listFiles = folder.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {

                    if (!files.contains(f.getAbsolutePath())) {

                        // For a path such as "dir/a.123_C_4" the id is "123", and for "dir/a.123"
                        // it is also "123".
                        String path = f.getAbsolutePath();
                        // the external id is the file extension, without an optional "_C_" suffix
                        String id = path.indexOf("_C_") != -1 ? path.substring(path.lastIndexOf(".") + 1, path.lastIndexOf("_C_")) : path.substring(path.lastIndexOf(".") + 1);
                        try {
                            // An unreadable file is kept only if its song exists in state 1 or -2.
                            // If the lookup throws, the file is kept.
                            Song q = new Select().from(Song.class).where("ExternalId = ? ", id).executeSingle();
                            if (q == null || (q.downloaded != 1 && q.downloaded != -2)) {
                                f.delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Cache paths of every album; files in the second folder that match none of them are
            // deleted.
            List<Album> allAlbums = new Select().from(Album.class).execute();
            List<String> existing = new ArrayList<>();

            for(Album alb : allAlbums ){
                existing.add(alb.getCachePath());
            }

            folder = new File(params[1]);
            listFiles = folder.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    // Files whose absolute path contains "/OF_" are never deleted here.
                    if(!f.getAbsolutePath().contains("/OF_")) {
                        if (!existing.contains(f.getAbsolutePath())) {
                            f.delete();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Logging is the only handling, and any remaining cleanup steps are skipped.
            Log.e("TAG", ex.getMessage(), ex);
        }

        return null;
    }


    /**
     * The context is needed only to read the PREF_CLEAR_CACHE setting.
     */
    public CacheCleaner(Context context) {
        this.context = context;

    }
}
