/*
 * Shows the download queue and lets the user pause or resume it through DownloadService. Each
 * onResume rebuilds the list from MediaLibrary.getPendingDeletes and shows either the pause
 * controls or the empty message. It also starts the service when the stored pause flag is off, and
 * registers a local broadcast receiver that onPause unregisters. Per-song progress, completion and
 * deletion arrive as com.velrator.DOWNLOAD_INFO broadcasts, and DownloadReceiver applies them to
 * single row views. The outcome of a pause toggle comes back as a DownloadStateEvent on the
 * EventBus that BaseFragment registers. pauseButton is the state shared by onClick and that event
 * handler.
 */
package com.velrator.plingd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.plingd.R;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.DownloadStateEvent;
import com.velrator.plingd.extras.adapters.DownloadListAdapter;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.util.MediaLibrary;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class DownloadFragment  extends BaseFragment implements View.OnClickListener {
    ListView listView;
    protected  View pauseContainer;
    private ImageButton pauseButton;
    DownloadListAdapter adapter;
    TextView pauseText;
    private DownloadReceiver receiver;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.downloading_layout, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // receiver is created and registered in each onResume, so it is removed here to keep one
        // registration per resume.
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_download_queue);
        MediaLibrary.measureScreenSize(getActivity());
        // The pause flag comes from the MyPrefs SharedPreferences under PREF_PAUSE_DOWNLOAD. It
        // defaults to false, so with nothing stored the queue is treated as running.
        Boolean paused = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("PREF_PAUSE_DOWNLOAD", false);
        // The views are looked up again on every resume. Once an earlier pass has removed
        // pauseContainer from the layout, this lookup returns null.
        pauseContainer = rootView.findViewById(R.id.pause_container);
        pauseText = (TextView) rootView.findViewById(R.id.pause_text);
        List<Song> songs = MediaLibrary.getPendingDeletes();
        // Three cases are handled. With pending songs and a container, the controls are shown. A
        // null or empty list removes the container and shows the empty message. Pending songs
        // whose container was already removed change neither.
        if (songs != null && songs.size() > 0 && pauseContainer != null) {
            rootView.findViewById(R.id.no_downloads_rl).setVisibility(View.GONE);
            pauseContainer.setVisibility(View.VISIBLE);
            pauseButton = (ImageButton) rootView.findViewById(R.id.pause_btn);
            pauseButton.setOnClickListener(this);

            // When not paused, resuming also sends DWN_START, so the service runs while the queue
            // is visible. When paused, only the icon and label switch to play and start.
            if (paused == false) {
                pauseButton.setImageResource(R.drawable.pauseblue);
                pauseText.setText(R.string.text_pause_download);
                Intent i = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                i.setAction("com.velrator.DWN_START");
                getActivity().startService(i);
            } else {
                pauseButton.setImageResource(R.drawable.playblue);
                pauseText.setText(R.string.text_start_download);
            }
            pauseButton.setScaleType(ImageView.ScaleType.FIT_XY);

        } else if (songs == null || songs.size() == 0) {
            RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.downloadContainer);
            container.removeView(this.pauseContainer);
            rootView.findViewById(R.id.no_downloads_rl).setVisibility(View.VISIBLE);
        }
        listView = (ListView)rootView.findViewById(R.id.scroll_downloads);
        adapter = new DownloadListAdapter(getActivity(), songs);
        listView.setAdapter(adapter);

        // A new receiver is made on every resume and registered with LocalBroadcastManager, so
        // only broadcasts sent inside this process reach it.
        IntentFilter filter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v) {
        // The button is hidden and unwired until the service answers with DownloadStateEvent. This
        // stops repeated toggles while one is in flight.
        if (v.equals(pauseButton)) {
            pauseButton.setVisibility(View.INVISIBLE);
            Intent i = new Intent(getActivity().getApplicationContext(), DownloadService.class);
            i.setAction("com.velrator.DWN_STARTPAUSE");
            getActivity().startService(i);
            pauseButton.setOnClickListener(null);
        }
    }

    @Subscribe
    public void onEvent(DownloadStateEvent flag) {
        // pauseButton stays null when this fragment never showed the controls, and then the event
        // is ignored.
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
            if (flag.isEnabled) {
                pauseButton.setImageResource(R.drawable.pauseblue);
                pauseText.setText(R.string.text_pause_download);
                Snackbar snackbar = Snackbar.make(rootView, "Download Started.", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.GRAY);
                snackbar.show();
            } else if (flag.isPaused) {
                pauseButton.setImageResource(R.drawable.playblue);
                pauseText.setText(R.string.text_start_download);
                Snackbar snackbar = Snackbar.make(rootView, "Download Paused.", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.GRAY);
                snackbar.show();
            }
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps each broadcast onto one row. completionState -1 shows the progress bar filled to
     * VAR_DOWNLOADED, 1 marks the row finished, and any other value leaves the row as it is.
     * IS_DELETED is checked separately from those states.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            DownloadService.isDownloadActive();
            if (b != null) {
                // Each row's view id is the song's external id, narrowed to int for the lookup.
                // Rows not on screen are not found, and only a deletion is still handled.
                long id = b.getLong("com.velrator.SONGEID", 0);
                // A missing VAR_DOWNLOADED or IS_COMPLTD extra reads as 0, and 0 matches neither
                // the -1 nor the 1 branch.
                int downloadProg = b.getInt("VAR_DOWNLOADED");
                int completionState = b.getInt("com.velrator.IS_COMPLTD", 0);
                View newView = listView.findViewById((int)id);
                if (newView != null) {
                    if (completionState == -1) {
                        ProgressBar pgdWheel = (ProgressBar) newView.findViewById(R.id.dwnProgress);
                        pgdWheel.setVisibility(View.VISIBLE);
                        // The placeholder image stays visible with the bar, and the waiting
                        // spinner is hidden once progress is reported.
                        pgdWheel.setProgress(downloadProg);
                        ImageView image = (ImageView)newView.findViewById(R.id.dwnplaceholder);
                        image.setVisibility(View.VISIBLE);
                        newView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                    }
                    else if (completionState == 1) {
                        // A finished row turns its cancel button into a delete button and hides
                        // the placeholder, progress bar and spinner.
                        ImageButton cancel = (ImageButton) newView.findViewById(R.id.dwnCancel);
                        ImageView image = (ImageView)newView.findViewById(R.id.dwnplaceholder);
                        ProgressBar pgd = (ProgressBar) newView.findViewById(R.id.dwnProgress);
                        ProgressBar wait = (ProgressBar) newView.findViewById(R.id.dwnWait);
                        cancel.setImageResource(R.drawable.deleteicon);
                        cancel.setVisibility(View.VISIBLE);
                        image.setVisibility(View.INVISIBLE);
                        pgd.setVisibility(View.INVISIBLE);
                        wait.setVisibility(View.INVISIBLE);
                        // If no more pending deletes, remove pause container
                        if (MediaLibrary.hasPendingDeletes() == false) {
                            RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.downloadContainer);
                            container.removeView(pauseContainer);
                        }
                    }
                }
                    // This runs whether or not the row was found. When nothing is left pending,
                    // the controls are removed and the empty message appears. The row itself is
                    // hidden only if it is on screen.
                    if (b.getInt("com.velrator.IS_DELETED", 0) == 1) {
                        if (MediaLibrary.hasPendingDeletes() == false) {
                            // A resume after the container was removed leaves pauseContainer null.
                            if (pauseContainer != null)
                                pauseContainer.setVisibility(View.GONE);
                            RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.downloadContainer);
                            container.removeView(pauseContainer);
                            rootView.findViewById(R.id.no_downloads_rl).setVisibility(View.VISIBLE);
                        }
                        if (newView != null)
                            newView.setVisibility(View.GONE);
                    }
            }
        }
    }
}
