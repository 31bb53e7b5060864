/*
 * Shows the device's songs: the fragment inflates its layout and calls showSongs, which registers
 * a SongLoader listener and then starts a load. When the load finishes, the listener stores the
 * list, saves each song through MediaLibrary and swaps a new DeviceSongsFragment into
 * R.id.container.
 */
package com.velrator.plingd.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrator.plingd.R;
import com.velrator.plingd.activity.DeviceSongsFragment;
import com.velrator.plingd.model.DeviceSong;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;

public class SongFragment extends Fragment{

    /**
     * Static, so the last loaded list is shared by every instance and outlives the fragment.
     */
    private static ArrayList<DeviceSong> songList = new ArrayList<DeviceSong>();

    public  View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating without a parent drops the layout_ attributes of the layout's root view.
        view = inflater.inflate(R.layout.activity_song_phone, null);
        showSongs(getActivity(), getFragmentManager(), view);
        return view;
    }


    public static void showSongs(final Context context, final FragmentManager fragmentManager, final View view) {
        SongLoader songLoader = SongLoader.getInstance();

        // The listener is a static field on SongLoader, so this replaces any listener set earlier
        // and receives whichever load completes next.
        SongLoader.setListener(new SongLoader.SongListener() {

            @Override
            public void onSongsLoaded(ArrayList<DeviceSong> songs) {

                // on all songs loaded
                songList = songs;
                for (DeviceSong deviceSong : songList) {
                    MediaLibrary.saveDeviceSong(deviceSong, context);
                }

                DeviceSongsFragment fragment = new DeviceSongsFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.container, fragment);
                // The load may end after the screen was left, when its state is already saved.
                fragmentTransaction.commitAllowingStateLoss();

            }
        });

        songLoader.loadSongs(context, view, -1, SongLoader.SongCategory.All, "");

    }
}
