/*
 * Picasso target that writes the loaded image to a given file path. onBitmapLoaded starts an
 * AsyncTask that compresses the bitmap to JPEG off the main thread. onPrepareLoad and
 * onBitmapFailed are empty, so a failed load writes nothing and reports nothing.
 */
package com.velrator.plingd.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveToFileTarget implements Target{
    String filePath;

    public SaveToFileTarget(String file) {
        this.filePath = file;
    }

    // Writes the loaded bitmap to filePath as JPEG on a background thread
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

        AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                saveBitmap(voids);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onResult(aVoid);
            }

            protected void saveBitmap(Void[] voids) {
                try {
                    // Opens the file for writing and replaces any existing content. A missing
                    // directory throws FileNotFoundException, which is only printed.
                    FileOutputStream stream = new FileOutputStream(filePath);
                    // Quality 100 is the highest JPEG setting; the bytes go through the stream,
                    // which is closed right after.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Empty hook that runs on the main thread after the save.
            protected void onResult(Void aVoid) {
            }
        };
        saveTask.execute();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }
}
