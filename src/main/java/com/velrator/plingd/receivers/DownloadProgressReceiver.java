/*
 * Updates the download controls of one song row inside a container view from broadcast extras. The
 * row is found by using the song id as a view id; if the container has no such view, the broadcast
 * changes nothing. A completion flag of -1 shows progress and hides the wait and download views, 1
 * shows an inert "download complete" button, and a separate deletion flag restores the download
 * button. Any exception is printed and swallowed, so a malformed broadcast never reaches the
 * caller.
 */
package com.velrator.plingd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velrator.plingd.R;

public class DownloadProgressReceiver extends BroadcastReceiver {

    /**
     * View tree searched for song rows, set once by the constructor.
     */
    View container;


    public DownloadProgressReceiver(View container)
    {
        this.container = container;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The (int) cast below keeps only the low 32 bits of the id, so an id outside int
                // range looks up a different view id.
                long songId = extras.getLong("com.velrator.SONGEID");
                int downloaded = extras.getInt("VAR_DOWNLOADED");
                // Defaults to 0 when absent, which matches neither branch, so only the deletion
                // check can then change the row.
                int isCompleted = extras.getInt("com.velrator.IS_COMPLTD", 0);
                // each song row uses the song id as its view id
                RelativeLayout relativeLayout = (RelativeLayout) container.findViewById((int) songId);
                if (relativeLayout != null) {
                    if (isCompleted == -1) {
                        ProgressBar downloadProgress = (ProgressBar) relativeLayout.findViewById(R.id.dwnProgress);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setProgress(downloaded);
                        relativeLayout.findViewById(R.id.dwnWait).setVisibility(View.GONE);
                        relativeLayout.findViewById(R.id.btndownload).setVisibility(View.GONE);

                    } else if (isCompleted == 1) {
                        relativeLayout.findViewById(R.id.dwnProgress).setVisibility(View.GONE);
                        relativeLayout.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        ImageButton button = (ImageButton) relativeLayout.findViewById(R.id.btndownload);
                        button.setVisibility(View.VISIBLE);
                        // Clearing the listener keeps a finished download from being started again
                        // by a tap.
                        button.setOnClickListener(null);
                        button.setImageResource(R.drawable.downloadcomplete);

                    }
                    // Runs after either completion branch, so a broadcast that also carries the
                    // deletion flag ends with the download button shown and progress hidden.
                    if (extras.getInt("com.velrator.IS_DELETED", 0) == 1) {

                        relativeLayout.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                        // Raises the button above any overlapping siblings in the row's
                        // RelativeLayout.
                        relativeLayout.findViewById(R.id.btndownload).bringToFront();
                        relativeLayout.findViewById(R.id.dwnProgress).setVisibility(View.GONE);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
