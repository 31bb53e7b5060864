/*
 * Runs on a background thread to relocate files of pending downloads between primary external
 * storage and the first path listed in SECONDARY_STORAGE. The direction follows where the app is
 * installed: to secondary when it is on external storage, back to primary otherwise. Each move
 * copies the file, deletes the source, and saves the song with its rewritten path. If a copy
 * fails, only that song is skipped. Nothing happens when SECONDARY_STORAGE is not set.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.MediaLibrary;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StorageMover extends AsyncTask<Void, Void, Void> {

    Context context;

    @Override
    protected Void doInBackground(Void... params) {
        try {


            PackageManager pkgManager = context.getPackageManager();
            try {
                PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
                ApplicationInfo appInfo = info.applicationInfo;

                File baseFile = Environment.getExternalStorageDirectory();
                String base = baseFile.getAbsolutePath();
                String secondary = System.getenv("SECONDARY_STORAGE");

                if(secondary == null){
                    return null;
                }
                // The variable may list several paths separated by ':'; the first one is used.
                secondary = secondary.split(":")[0];

                // This flag is set when the app itself is installed on external storage.
                if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {


                    //Move from base to secondary

                    List<Song> pendingSongs = MediaLibrary.getPendingDownloads();
                    for (Song song : pendingSongs) {
                        // Only songs whose path includes the primary root are moved; others are
                        // left where they are.
                        if (song.path.contains(base)) {

                            String sourcePath = song.path;
                            // replace changes every occurrence of the root in the path, not only
                            // the prefix.
                            String newPath = sourcePath.replace(base, secondary);
                            File source = new File(sourcePath);
                            File dest = new File(newPath);
                            try {
                                // Copying before deleting means a failed copy leaves the source
                                // and the stored path unchanged. The result of delete is not
                                // checked.
                                org.apache.commons.io.FileUtils.copyFile(source, dest);
                                source.delete();
                                song.path = newPath;
                                song.save();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                } else {

                    //Move from secondary to base

                    List<Song> pendingSongs = MediaLibrary.getPendingDownloads();
                    for (Song song : pendingSongs) {
                        // The reverse move uses the same copy, delete and save steps, with the
                        // roots swapped.
                        if (song.path.contains(secondary)) {
                            String sourcePath = song.path;
                            String newPath = sourcePath.replace(secondary, base);
                            File source = new File(sourcePath);
                            File dest = new File(newPath);
                            try {
                                org.apache.commons.io.FileUtils.copyFile(source, dest);
                                source.delete();
                                song.path = newPath;
                                song.save();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", e.getMessage(), e);
            }



        }catch(Exception ex){
            Log.e("TAG", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * The context is used to look up this app's own package information.
     */
    public StorageMover(Context context){

        this.context = context;

    }
}
