/*
 * Runs a queue that downloads pending songs one at a time into hidden files in the download
 * directory, driven by action intents sent to onStartCommand. The start, resume and cancel paths
 * lead into startNextDownload, which takes the first pending song and starts a DownloadThread.
 * When that worker finishes, it calls onDownloadComplete, which records the file on the song row
 * and calls startNextDownload again, so the queue advances by chaining. The static currentDownload
 * is the shared state: the worker writes its running and failed flags, the service sets paused,
 * and both sides read them. The pause state is also saved in preferences, and startNextDownload
 * does nothing while it is set; progress, completion and deletion go out as local broadcasts, and
 * user messages and state changes go out on EventBus.
 */
package com.velrator.plingd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.event.DownloadFinishedEvent;
import com.velrator.plingd.event.DownloadStateEvent;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.MediaLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends Service{
    /**
     * Static and volatile so that isDownloadActive can read it without an instance and every
     * thread sees the latest worker. Replacing the reference does not stop the old thread; that
     * thread only stops once its paused flag is set or its stream ends.
     */
    private static volatile DownloadThread currentDownload = null;
    /**
     * The song being fetched. sendProgress and onDownloadComplete read its externalId and row id,
     * and the worker reloads it from the database.
     */
    private volatile Song currentSong = null;
    /**
     * The file path written for currentSong, which onDownloadComplete stores on the song row.
     */
    private String currentPath = "";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is nothing to dispatch. START_NOT_STICKY means a killed service
        // is not recreated just to resume the queue.
        if (intent == null){
            return START_NOT_STICKY;
        }
        // Any failure during dispatch, including an intent that has no action, ends in the empty
        // catch, and the service simply returns.
        try{
            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free space in whole megabytes, e.g. 4096-byte blocks with 51200 available gives
            // 209715200 bytes, which is 200 MB.
            final long megAvailable = (long)stat.getBlockSize()* stat.getAvailableBlocks()/(1024*1024);

            final String action = intent.getAction();
            // Only the cancel action uses this; it defaults to 0 when the extra is absent.
            final long songId = intent.getLongExtra("com.velrator.SONGEID",0);
            boolean isCache = intent.getBooleanExtra("com.velrator.ISCACHE",false);

            if (action.equals("com.velrator.DWN_START")){
                // Below 100 MB an info message is posted, but the start still goes on.
                if (megAvailable < 100){
                    MessageConfig messageConfig = new MessageConfig();
                    messageConfig.messageId = R.string.insufficient_space;
                    messageConfig.severity = MessageConfig.MessageType.Info;
                    EventBus.getDefault().post(messageConfig);
                }
                SharedPreferences p = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                Boolean pausedDownload=p.getBoolean("PREF_PAUSE_DOWNLOAD",false);
                // While the saved pause flag is set, a start request only tells the user; only the
                // toggle action clears the flag.
                if (pausedDownload){
                    MessageConfig messageConfig = new MessageConfig();
                    messageConfig.messageId = R.string.download_paused;
                    messageConfig.severity = MessageConfig.MessageType.Info;
                    EventBus.getDefault().post(messageConfig);
                }
                else
                    startNextDownload();
            }
            else if(action.equals("com.velrator.DWN_STOP"))
                stopDownloads();
            else if (action.equals("com.velrator.DWN_CANCEL"))
                 cancelDownload(isCache,songId);
            else if (action.equals("com.velrator.DWN_STARTPAUSE")) {
                togglePauseDownload();
            }
        }
        catch (Exception d){}
        return START_NOT_STICKY;
    }

    /**
     * Pauses a running worker, or otherwise resumes the queue. Both states are saved in
     * preferences so that later DWN_START intents respect them.
     */
    private synchronized void togglePauseDownload(){
        DownloadStateEvent m= new DownloadStateEvent();
            if (currentDownload != null && !currentDownload.paused){
                // The worker sees this after its next read, leaves its loop and skips
                // onDownloadComplete, so the partial file stays for a later Range resume.
                currentDownload.paused = true;
                m.isPaused=true;
                SharedPreferences p = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = p.edit();
                edit.putBoolean("PREF_PAUSE_DOWNLOAD",true);
                edit.apply();
            }
            else{
                // This branch also runs when there is no worker at all, so the toggle then acts as
                // a resume. The flag must be cleared first, because startNextDownload returns
                // early while it is set.
                SharedPreferences p = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = p.edit();
                edit.putBoolean("PREF_PAUSE_DOWNLOAD",false);
                edit.apply();
                m.isEnabled =true;
                startNextDownload();
            }
            // The event carries isPaused true after a pause, or isEnabled true after a resume.
            EventBus.getDefault().post(m);
    }

    /**
     * Stops the worker if it is fetching this song, deletes the song's file, reports the outcome
     * and restarts the queue if deletes are still pending.
     */
    private synchronized void cancelDownload(boolean isCache,long songId){
        if (currentDownload != null && songId == currentDownload.songId){
            // Pausing makes the worker leave its read loop; the spin that follows waits until
            // running goes false, so the file is not deleted while it is still open for writing.
            currentDownload.paused = true;
            while (currentDownload.running);
        }
        // Deletion happens whether or not the song was the one being downloaded.
        boolean deleted = MediaLibrary.deleteSongFile(songId,isCache,this);
        if (deleted){
            MessageConfig messageConfig = new MessageConfig();
            messageConfig.messageId = R.string.msg_info_delete;
            messageConfig.severity = MessageConfig.MessageType.Info;
            EventBus.getDefault().post(messageConfig);
        }
        else{
            MessageConfig messageConfig = new MessageConfig();
            messageConfig.messageId = R.string.msg_error_delete;
            messageConfig.severity = MessageConfig.MessageType.Error;
            EventBus.getDefault().post(messageConfig);
        }
        // The deletion broadcast goes out whichever way the delete went.
        notifyDeleted(songId);
        // The restart goes through onStartCommand, which checks space and the pause flag again
        // before starting anything.
        if (MediaLibrary.hasPendingDeletes()){
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            intent.setAction("com.velrator.DWN_START");
            getApplicationContext().startService(intent);
        }
    }

    private void stopDownloads(){

    }

    public static boolean isDownloadActive(){
        // After a normal completion the field is null, so this is false until the next worker is
        // created.
        return currentDownload != null && !currentDownload.failed && !currentDownload.paused;
    }

    /**
     * Picks and starts the next download. The worker slot counts as free when it is empty or
     * paused, a failed worker is retried, and a healthy running worker is left alone.
     */
    private synchronized void startNextDownload() {
        SharedPreferences p = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Boolean pausedDownload=p.getBoolean("PREF_PAUSE_DOWNLOAD",false);
        if(pausedDownload)
            return;
        String fileRoot = MediaLibrary.getDownloadDir(getApplicationContext());
        String url = null;
        // A paused worker has already left its loop, so a new worker simply replaces it.
        if (currentDownload == null || currentDownload.paused){
            // Only the first pending song is taken per call; later songs are started by the calls
            // that onDownloadComplete makes.
            List<Song> pendingSongs = MediaLibrary.getPendingDownloads();
            if (pendingSongs != null && pendingSongs.size() > 0){
                currentSong = pendingSongs.get(0);
                // Reloaded by id so that the checks below see the row as it is stored.
                currentSong=Model.load(Song.class, currentSong.getId());
                // A song in state 2 or -3 whose stored quality matches the preference needs no
                // network: its row is marked downloaded and onDownloadComplete runs, which calls
                // back into this method for the next song.
                if ((currentSong.downloaded == 2 || currentSong.downloaded == -3)
                        && p.getString("PREF_DOWNLOAD_QUALITY","h").equals(currentSong.quality)){
                    currentPath = currentSong.path;
                    SQLiteUtils.execSql(" Update Song set IsDownloaded = ? where ExternalId = ? ",
                            new Object[]{ 1, currentSong.externalId });
                    onDownloadComplete();
                    return;
                }
                else {
                    // For example, rqKey "k", quality "h" and UID "u" give "k/h/u".
                    url = currentSong.rqKey + "/" + p.getString("PREF_DOWNLOAD_QUALITY", "h") + "/" + p.getString("UID", null);
                    // For example, root "/d" and externalId 123 give "/d/.123"; if that file
                    // already exists, the worker resumes it with a Range request.
                    currentPath = fileRoot + "/." + currentSong.externalId;
                    currentDownload = new DownloadThread(url, currentPath, currentSong.externalId, p.getString("PREF_DOWNLOAD_QUALITY", "h"));
                    currentDownload.start();
                }
            }
            else{
                // With nothing pending, listeners get isEnabled false and the service stops
                // itself.
                DownloadStateEvent m=new DownloadStateEvent();
                m.isEnabled=false;
                EventBus.getDefault().post(m);
                stopSelf();
            }
        }
        else if (currentDownload != null && !currentDownload.paused){
            // A failed worker is retried with the first pending song; this path adds a quality
            // suffix to the file name, e.g. ".123_h", so it does not append to the file named at
            // the fresh start above.
            if (currentDownload.failed){
                Log.d("Plingd:DownloadService", "Download Error");
                currentDownload.failed = false;
                List<Song> pendingSongs = MediaLibrary.getPendingDownloads();
                if (pendingSongs != null && pendingSongs.size() > 0) {
                    currentSong = pendingSongs.get(0);
                    url = currentSong.rqKey + "/" +p.getString("PREF_DOWNLOAD_QUALITY","h") + "/" +p.getString("UID",null);
                    currentPath = fileRoot + "/." + currentSong.externalId+"_"+p.getString("PREF_DOWNLOAD_QUALITY","h");
                    currentDownload = new DownloadThread(url, currentPath, currentSong.externalId,p.getString("PREF_DOWNLOAD_QUALITY","h"));
                    currentDownload.start();
                }
                else{
                    stopSelf();
                }
            }
            else {
                // A healthy worker is already running, so repeated DWN_START intents never start a
                // second download.
                Log.d("Plingd:DownloadService", "Active Download Exist");
            }
        }
    }

    /**
     * Called from the worker thread. byteTotal is the full content length and must be nonzero for
     * the division below.
     */
    private void sendProgress(long totalBytesReceived,
                              long byteTotal) {
        android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext());
        Intent sendLevel = new Intent(getApplicationContext(), DownloadService.class);
        sendLevel.setAction("com.velrator.DOWNLOAD_INFO");
        sendLevel.putExtra("com.velrator.SONGEID", currentSong.externalId);

        // Whole percent, e.g. 2048 bytes of 4000000 gives 204800 / 4000000 = 0. That 0 is raised
        // to 1, so a started download never reports zero.
        int progress = (int) ((totalBytesReceived * 100) / (byteTotal));
        if (progress == 0) {
            progress = 1;
        }
        sendLevel.putExtra("VAR_DOWNLOADED", progress);
        // A value of -1 marks a progress update, while onDownloadComplete sends 1.
        sendLevel.putExtra("com.velrator.IS_COMPLTD", -1);
        sendLevel.putExtra("com.velrator.SONGEID", currentSong.externalId);

        sendLevel.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(sendLevel);
    }

    /**
     * Runs on the worker thread after a fetch, or on the caller's thread when an existing file is
     * reused. Being synchronized, it holds the service lock while the next download is chosen.
     */
    private synchronized void onDownloadComplete(){
        SharedPreferences p = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The row is matched by Id, and the quality written is the current preference, which the
        // reuse branch has already checked against the song.
        SQLiteUtils.execSql("Update Song set q = ?, IsDownloaded = ?, path = ? where Id = ?",
                new Object[]{p.getString("PREF_DOWNLOAD_QUALITY","h"), 1, currentPath,currentSong.getId()});

        android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext());
        Intent sendLevel = new Intent(getApplicationContext(), DownloadService.class);
        sendLevel.setAction("com.velrator.DOWNLOAD_INFO");
        sendLevel.putExtra("com.velrator.IS_COMPLTD", 1);
        sendLevel.putExtra("com.velrator.SONGEID", currentSong.externalId);
        sendLevel.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(sendLevel);

        // startNextDownload() replaces currentSong, so keep the finished song's id for the audit
        String completedSongId = String.valueOf(currentSong.externalId);
        // This must be null before startNextDownload runs. Otherwise the finished worker, which is
        // neither paused nor failed, would count as active and the next song would never start.
        currentDownload = null;
        startNextDownload();
        // Posted only after the next download has been started or the service has been told to
        // stop.
        EventBus.getDefault().post(new DownloadFinishedEvent());
        // The audit records the id captured above, not the song that startNextDownload may have
        // just selected.
        Audit a = new Audit();
        a.type = "SODW";
        a.value1 = completedSongId;
        MediaLibrary.saveAudit(a);
    }

    /**
     * Tells local listeners that a song's file was removed, using the same action as the progress
     * and completion broadcasts.
     */
    private void notifyDeleted(long songId){
        android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext());
        Intent sendLevel = new Intent(getApplicationContext(), DownloadService.class);
        sendLevel.setAction("com.velrator.DOWNLOAD_INFO");
        sendLevel.putExtra("com.velrator.SONGEID", songId);
        sendLevel.putExtra("com.velrator.IS_DELETED", 1);
        sendLevel.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(sendLevel);
    }

    /**
     * An inner class, so it can call the service's sendProgress and onDownloadComplete and use its
     * context. It fetches one file, resuming from whatever part is already on disk.
     */
    class DownloadThread extends Thread{
        private long songId;
        private String filePath;
        private URL url;
        /**
         * Set by the service and checked after every read.
         */
        private volatile boolean paused = false;
        /**
         * Set on a malformed URL or any error in run; startNextDownload reads it to take the retry
         * branch.
         */
        private volatile boolean failed = false;
        /**
         * True only while the read loop is running; cancelDownload waits for it to clear.
         */
        private volatile boolean running = false;
        private String quality;

        public DownloadThread (String urlStr,String path,Long songId,String quality)
        {
            this.songId = songId;
            this.filePath = path;
            this.quality=quality;
            try{
                // A malformed URL leaves url null and marks the worker failed, but the thread can
                // still be started.
                url = new URL(urlStr);
            }
            catch(MalformedURLException me){
               Log.e("Plingd:DownloadService","Invalid URL");
               failed = true;
            }
        }

        @Override
        public void run() {
            FileOutputStream fileOutput = null;
            BufferedInputStream inputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                // CALLING FIRST TO GET CONTENT LENGHT
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // This length is the whole file, saved on the song as totalBytes; progress counts
                // bytes already on disk too, e.g. 1000000 held of 4000000 resumes with
                // "bytes=1000000-" and reports from 25.
                long totalBytes = connection.getContentLength();

                // The song is reloaded before totalBytes is saved, so the save starts from the
                // stored row; this also reassigns the service's currentSong from the worker
                // thread.
                currentSong = Song.load(Song.class, currentSong.getId());
                currentSong.totalBytes = totalBytes;
                currentSong.save();

                connection.disconnect();

                // A second request asks only for the bytes after what is already in the file.
                connection = (HttpURLConnection) url.openConnection();
                int currentLength = 0;
                File file = new File(filePath);
                if (file.exists()){
                    currentLength = (int)file.length();
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                }
                else{
                    connection.setRequestProperty("Range", "bytes=" + 0 + "-");
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);
                // getInputStream sends the request, so the response code is read after it.
                inputStream = new BufferedInputStream(connection.getInputStream());
                // A server that ignores the range sends the whole file (200, not 206): start over.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    currentLength = 0;
                }
                if (currentLength == 0) {
                    // Opening without append truncates any earlier partial file, which keeps a
                    // full-body 200 response from being added after old bytes.
                    fileOutput = new FileOutputStream(filePath);
                } else {
                    fileOutput = new FileOutputStream(filePath, true);
                }

                bufferedOutputStream = new BufferedOutputStream(fileOutput, 1024);
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                int chunkCount = 0;
                running = true;
                // paused is checked after each read, so the chunk read when the pause is seen is
                // dropped. The file then holds only whole written chunks, and the next Range
                // request starts at its length.
                while ((bufferLength = inputStream.read(buffer,0, buffer.length) ) >= 0 && !paused) {
                    bufferedOutputStream.write(buffer, 0, bufferLength);
                    currentLength += bufferLength;
                    // report progress once every 101 chunks
                    if (chunkCount == 100){
                        sendProgress(currentLength,totalBytes);
                        chunkCount = 0;
                    }
                    else {
                        chunkCount++;
                    }
                }
                // The data is flushed before completion so that the file on disk is complete when
                // its path is recorded.
                bufferedOutputStream.flush();

                connection.disconnect();
                // running is cleared before onDownloadComplete so that a waiting cancelDownload
                // can go on.
                running = false;
                if (!paused){
                    onDownloadComplete();
                }
            } catch (Exception e) {
                running = false;
                // With failed set, the DWN_START sent below takes the retry branch of
                // startNextDownload, unless the worker was paused.
                failed = true;
                Log.e("Plingd", e.getMessage(), e);
                try {
                    // The restart waits 2 seconds and then goes through onStartCommand, so the
                    // space and pause checks apply to the retry as well.
                    Thread.sleep(2000,0);
                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                    intent.setAction("com.velrator.DWN_START");
                    getApplicationContext().startService(intent);
                }
                catch(InterruptedException ie){
                    e.printStackTrace();
                }
            }

            finally {
                // Closing bufferedOutputStream also closes fileOutput; the second close of a
                // FileOutputStream has no effect.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                    if (fileOutput != null) {
                        fileOutput.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
