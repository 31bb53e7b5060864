/*
 * Lets a caller wait for a Picasso image load, for at most one second. Picasso calls
 * onBitmapLoaded or onBitmapFailed, which store the result, clear loading and wake a thread parked
 * in awaitBitmap; all three are synchronized on this target.
 */
package com.velrator.plingd.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

public class BlockingTarget implements Target {
    private Bitmap bitmap;
    private boolean loading = true;
    private boolean waiting;

    // Waits up to one second for the load to finish; returns null if no bitmap arrived
    public synchronized Bitmap awaitBitmap() {
        Log.d("TAG", "Target.getWithin1Sec(): ...");

        try {
            // If the load already ended, loading is false and the stored result, or null after a
            // failure, comes back without waiting.
            if (loading) {

                waiting = true;
                wait(1000);
            }
        } catch (InterruptedException e) {
            Log.w("TAG", "caught exception while waiting for Bitmap", e);
        }

        return bitmap;
    }

    @Override
    public synchronized void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d("TAG", "Target.onSuccess(): ...");

        this.bitmap = bitmap;
        // waiting becomes true only once awaitBitmap has parked, so notify is sent only when a
        // thread may be waiting.
        if (waiting) {

            notify();
        }

        loading = false;
    }

    @Override
    public synchronized void onBitmapFailed(Drawable errorDrawable) {
        Log.d("TAG", "Target.onError(): ...");

        if (waiting) {

            notify();
        }

        loading = false;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
