/*
 * Builds one row per song in a list of downloads, showing its title and album art, and lets the
 * user play it or delete it. getView reloads each song from the database by id, then picks the
 * row's state from the stored downloaded flag and from the size of the partial file on disk. The
 * play button briefly highlights the row, adds the song to the current playlist and starts the
 * player service with the PLAYLIST action. The delete button asks for confirmation, removes the
 * song from the shared list, refreshes the list and sends intents to the download and player
 * services. The context is cast to Activity, so it must be one.
 */
package com.velrator.plingd.extras.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadListAdapter extends BaseAdapter {

    /**
     * Shared by all rows and overwritten on every getView call, so after a call they point at the
     * views of the row built last; the click listeners rely on locals captured per row instead.
     */
    TextView titleView = null;
    ImageButton actionButton = null;
    ImageButton playButton = null;
    ProgressBar progressBar = null;
    ImageView albumArt = null;

    Context context;
    List<Song> songs;

    /**
     * The cast means the adapter can only be built from an Activity; screen size is measured once
     * per adapter.
     */
    public DownloadListAdapter(Context context, List<Song> songs){
        this.context = context;
        this.songs = songs;
        MediaLibrary.measureScreenSize((Activity) context);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
       // Returns the title string, not the Song object.
       return songs.get(position).title;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids never tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The song is reloaded by the database id of the list entry, so the row shows the stored
        // state, not the list object's fields. convertView is ignored and a new row is inflated
        // each time. If the load gives null, the bare inflated row is returned with no text or
        // handlers.
        final Song song = Song.load(Song.class, songs.get(position).getId());
        final View rowView = View.inflate(context, R.layout.download_item, null);
        if(song != null) {
            // The external id is cast to int to become the row's view id; values beyond the int
            // range are truncated.
            rowView.setId((int)song.externalId);
            titleView = (TextView) rowView.findViewById(R.id.dwnTitle);
            progressBar = (ProgressBar) rowView.findViewById(R.id.dwnWait);
            playButton  = (ImageButton) rowView.findViewById(R.id.btnplay);
            titleView.setText(song.title);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Timer callback runs on a background thread, so the reset to white after
                    // 250 ms is posted back to the UI thread.
                    rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.pressed));
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                                }
                            });
                        }
                    }, 250);
                    // The song is added to the playlist before the service is started, so the
                    // PLAYLIST action finds it there.
                    MediaLibrary.addSongToCurrentPlaylist(song, false, true);
                    Intent intent1 = new Intent(context.getApplicationContext(), MusicPlayerService.class);
                    intent1.setAction("com.velrator.PLAYLIST");
                    context.startService(intent1);
                }
            });
            actionButton = (ImageButton) rowView.findViewById(R.id.dwnCancel);
            albumArt = (ImageView) rowView.findViewById(R.id.songart);
            //Album art from saved album
            Uri uri = song.album.getImageUri();
            // Art is read from the file path of the album's image URI, so the album and its URI
            // must be non-null here.
            File file = new File(uri.getPath());
            Picasso.with(context)
                    .load(file)
                    .into(albumArt);
            // Only downloaded == 1 is treated as finished; any other value falls through to the
            // progress display.
            if (song.downloaded == 1) {
                actionButton.setImageResource(R.drawable.deleteicon);
                actionButton.setVisibility(View.VISIBLE);
            } else {
                // totalBytes is compared with the byte length of the partial file, so it is used
                // as the expected size in bytes. Progress is currSize * 100 / totalBytes, e.g.
                // 2,500,000 of 10,000,000 bytes gives 25. The 100L keeps the product in long,
                // since an int would overflow once currSize passes about 21,474,836 bytes.
                if (song.totalBytes != 0) {
                    // This local bar (dwnProgress) shows the percentage and hides the field of the
                    // same name, which holds the dwnWait bar used in the two branches without a
                    // percentage.
                    ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.dwnProgress);
                    // The partial file is named "." plus the external id inside the download
                    // directory, e.g. id 42 gives "<dir>/.42". A size equal to totalBytes counts
                    // as complete and gets the delete icon.
                    String filePath = MediaLibrary.getDownloadDir(context) +"/."+ song.externalId;
                    File dwnFile = new File(filePath);
                    if (dwnFile.exists()) {
                        int currSize = (int) dwnFile.length();
                        if (currSize == song.totalBytes) {
                            progressBar.setVisibility(View.INVISIBLE);
                            actionButton.setImageResource(R.drawable.deleteicon);
                            actionButton.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setProgress((int) ((currSize * 100L) / song.totalBytes));
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No partial file exists yet, so the wait bar is shown.
                        this.progressBar.setVisibility(View.VISIBLE);
                    }

                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
            }

            // The delete handler is attached in every state; whether the button shows depends on
            // the branch above and the layout.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setMessage("Do you want to delete?");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The row is removed and the list refreshed before the
                                    // services are told. A copy of the intent goes to the player
                                    // with the PLAYLIST action, still carrying the song id extra;
                                    // the sent cancel intent is not changed after it went out.
                                    songs.remove(song);
                                    // The list shrinks before the services are told, so the row
                                    // vanishes even if the cancel is still being handled.
                                    notifyDataSetChanged();
                                    Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
                                    intent.setAction("com.velrator.DWN_CANCEL");
                                    intent.putExtra("com.velrator.SONGEID", song.externalId);
                                    context.startService(intent);
                                    intent = new Intent(intent).setClass(context.getApplicationContext(), MusicPlayerService.class);
                                    intent.setAction("com.velrator.PLAYLIST");
                                    context.startService(intent);
                                }
                            });
                    builder1.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                // With setCancelable(false), this button is the only way to close
                                // the dialog without deleting.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
            });
        }

        return rowView;
    }
}
