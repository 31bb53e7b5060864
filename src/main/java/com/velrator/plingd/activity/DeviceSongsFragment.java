/*
 * Lists albums from MediaLibrary.getStreamedAlbums, reduced to one album per name, in a ListView
 * that filters as the user types. When there are no albums, it shows an empty state whose import
 * action opens SongFragment if storage read permission is granted and asks for it otherwise. The
 * inflated view is cached in contentView and returned on later onCreateView calls, so the list is
 * built once per fragment instance. The static selectionPosition lets other code set a scroll
 * position that the next build applies once and then resets to 0.
 */
package com.velrator.plingd.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velrator.plingd.R;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.extras.adapters.DeviceAlbumGridAdapter;
import com.velrator.plingd.music.SongFragment;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceSongsFragment extends BaseFragment {
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    public static int permissionRequestCode = 23;
    /** The albums. */
    Set<Album> albums;
    /** The adapter. */
    DeviceAlbumGridAdapter adapter;
    /** The container. */
    LinearLayout container;
    /** The layout params. */
    RelativeLayout.LayoutParams layoutParams;
    /** The prefs. */
    SharedPreferences prefs;
    /** The list view. */
    ListView listView;

    /** The inflated album list layout. */
    View contentView;

    /**
     * One-shot scroll position: applied on the next list build and then reset to 0.
     */
    public static int selectionPosition;

    private EditText filterEdit;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view is returned as is, so albums are not reloaded and the list keeps the data
        // from its first build.
        if (contentView != null) {
            return contentView;
        }
        contentView = inflater.inflate(R.layout.mysongs_album, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        layoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.container = new LinearLayout(getActivity());
        this.container.setLayoutParams(layoutParams);
        this.container.setOrientation(LinearLayout.VERTICAL);
        listView = (ListView) contentView.findViewById(R.id.scroll_mySongs);
        filterEdit = (EditText) contentView.findViewById(R.id.filter_mysongs);
        List<Album> offlineList = MediaLibrary.getStreamedAlbums();
        // A null or empty result leads to the empty state with the import action.
        if ((offlineList != null && offlineList.size() != 0)) {
            filterEdit.setVisibility(View.VISIBLE);

            // De-duplication runs before both the set and the adapter are filled, so each album
            // name appears once in the list.
            offlineList = removeDuplicateAlbums(offlineList);

            albums = new HashSet<Album>();
            albums.addAll(offlineList);
            adapter = new DeviceAlbumGridAdapter(getActivity(),
                    offlineList, getActivity().getSupportFragmentManager(), listView);
            listView.setAdapter(adapter);
            filterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    // Each change re-filters the adapter with the whole current text, not only the
                    // changed part.
                    adapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
            adapter.notifyDataSetChanged();

            // Applies the pending scroll position, then clears it so later builds start at the
            // top.
            listView.setSelection(selectionPosition);
            selectionPosition = 0;
        }
        else {
            contentView.findViewById(R.id.no_phonesongs).setVisibility(View.VISIBLE);
            RelativeLayout rl = (RelativeLayout) contentView.findViewById(R.id.import_device_songs);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If permission is already granted, SongFragment replaces the container
                    // without a back-stack entry.
                    if (ContextCompat.checkSelfPermission(
                            getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Permission has already been granted
                        FragmentManager fm = getFragmentManager();
                        Fragment targetFragment = new SongFragment();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.container, targetFragment);
                        transaction.commit();
                    }
                    else {
                        ensureStoragePermission(getActivity());
                    }
                }
            });
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        RelativeLayout mContainer = (RelativeLayout) contentView.findViewById(R.id.mySongsContainer);
        View topScroll = contentView.findViewById(R.id.my_songs_ll);
        MusicFloater.attachFloater(getActivity(), mContainer, getFragmentManager(), topScroll);
    }

    /**
     * Keeps the first album for each name in iteration order and also removes the later duplicates
     * from the input list through its iterator, so the input list is changed and must support
     * remove. For names [a, b, a], both the result and the input become the first two albums.
     * Names are compared with equals, and a repeated null name is also dropped.
     */
    public static List<Album> removeDuplicateAlbums(List<Album> albums) {
        List<String> albumNames = new ArrayList<String>();
        List<Album> newAlbums = new ArrayList<Album>();
        Iterator<Album> i = albums.iterator();

        while (i.hasNext()) {
            Album album = i.next();
            String name = album.name;

            if (albumNames.contains(name))
            {
                i.remove();
            }
            else
            {
                albumNames.add(name);
                newAlbums.add(album);
            }
        }

        return newAlbums;
    }
    /**
     * Returns at once if permission is held; otherwise it asks for it, and the answer arrives
     * later in onRequestPermissionsResult.
     */
    public void ensureStoragePermission(Context context) {

        if (hasStoragePermission(context)) {
            return;
        }
        requestStoragePermission(context);
    }

    private static boolean hasStoragePermission(Context context) {

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission(Context context) {

        boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Uses the fragment's requestPermissions so that the result is delivered to this
        // fragment's onRequestPermissionsResult under permissionRequestCode.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // grantResults can be empty when the request is interrupted, so the length check comes
            // before reading the first result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted: show the device songs
                SongFragment.showSongs(getActivity(), getFragmentManager(), contentView);
            }
        }
    }
}
