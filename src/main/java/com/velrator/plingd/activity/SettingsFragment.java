/*
 * Lets the user choose stream and download quality, set two on/off options and clear cached
 * downloads, with all settings kept in the MyPrefs preferences. onCreateView inflates a fresh view
 * on every call, loads the stored values into the check boxes and spinners, and then attaches
 * listeners that write each change straight back. The spinners show bitrates but store
 * single-letter codes, with positions 0, 1 and 2 matching l, m and h in both directions. The clear
 * button resets matching database rows, deletes the files in the download and art folders in the
 * background, and shows a confirmation.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.extras.CacheCleaner;
import com.velrator.plingd.util.MediaLibrary;

public class SettingsFragment extends BaseFragment {

    Spinner streamQualitySpinner;
    Spinner offlineQualitySpinner;
    CheckBox addToMySongsCb;
    CheckBox clearCacheCb;
    SharedPreferences preferences;
    /**
     * Current quality codes, read from preferences and overwritten by the spinner listeners before
     * each save.
     */
    String streamQuality, downloadQuality;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);
        preferences = getActivity().getApplicationContext()
                .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // The order must match the code mapping below: index 0 is l, 1 is m and 2 is h.
        String[] qualityList = new String[]{"32kbps", "64kbps",
                "128kbps"};
        addToMySongsCb = (CheckBox) rootView.findViewById(R.id.add_mysong_cb);
        clearCacheCb = (CheckBox) rootView.findViewById(R.id.clear_cache_cb);
        streamQualitySpinner = (Spinner) rootView.findViewById(R.id.stream_quality_spinner);
        offlineQualitySpinner = (Spinner) rootView.findViewById(R.id.offline_quality_spinner);
        ArrayAdapter streamAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, qualityList);
        streamQualitySpinner.setAdapter(streamAdapter);
        ArrayAdapter offlineAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, qualityList);
        offlineQualitySpinner.setAdapter(offlineAdapter);
        // Defaults are adding to my songs off and clearing the cache on.
        addToMySongsCb.setChecked(preferences.getBoolean("PREF_ADD_TO_MYSONGS", false));
        clearCacheCb.setChecked(preferences.getBoolean("PREF_CLEAR_CACHE", true));
        // Quality codes: "l" = low, "m" = medium, "h" = high
        streamQuality = preferences.getString("PREF_SONG_QUALITY", "h");
        downloadQuality = preferences.getString("PREF_DOWNLOAD_QUALITY", "h");
        // A stored code other than l, m or h sets no selection, so the spinner stays on its first
        // item.
        if (streamQuality.equals("l")) {
            streamQualitySpinner.setSelection(0);
        } else if (streamQuality.equals("m")) {
            streamQualitySpinner.setSelection(1);
        } else if (streamQuality.equals("h")) {
            streamQualitySpinner.setSelection(2);
        }
        if (downloadQuality.equals("l")) {
            offlineQualitySpinner.setSelection(0);
        } else if (downloadQuality.equals("m")) {
            offlineQualitySpinner.setSelection(1);
        } else if (downloadQuality.equals("h")) {
            offlineQualitySpinner.setSelection(2);
        }
        // The listeners are attached after the initial setChecked calls, so loading the stored
        // values does not write them back.
        addToMySongsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_ADD_TO_MYSONGS", isChecked);
                editor.apply();
            }
        });
        clearCacheCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_CLEAR_CACHE", isChecked);
                editor.apply();
            }
        });

        // For example, choosing 64kbps gives position 1, which is stored as m. Any other position
        // keeps the previous code and saves it unchanged.
        streamQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    streamQuality = "l";
                } else if (position == 1) {
                    streamQuality = "m";
                } else if (position == 2) {
                    streamQuality = "h";
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREF_SONG_QUALITY", streamQuality);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        offlineQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    downloadQuality = "l";
                } else if (position == 1) {
                    downloadQuality = "m";
                } else if (position == 2) {
                    downloadQuality = "h";
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREF_DOWNLOAD_QUALITY", downloadQuality);
                // commit writes synchronously on the UI thread, unlike the apply calls elsewhere
                // in this class.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        rootView.findViewById(R.id.clear_cache_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only rows with IsDownloaded = 2 have their path cleared and the flag set to 0.
                // Rows with other values, such as 1, are left alone. The database is updated
                // before the file deletion starts.
                SQLiteUtils.execSql("Update Song set path='', IsDownloaded = 0 where IsDownloaded = 2");

                String downloadDir = MediaLibrary.getDownloadDir(getContext());
                String artDir = MediaLibrary.getArtDir(getContext());
                // CacheCleaner receives the download folder first and the art folder second.
                new CacheCleaner(getContext()).execute(downloadDir, artDir);
                MessageConfig messageConfig = new MessageConfig();
                messageConfig.messageId = R.string.clear_cache_msg;
                MediaLibrary.showMessageSnackbar(rootView, messageConfig);
                // Disabling the button prevents repeated clears while this view exists. A newly
                // created view starts with the button enabled again.
                view.setEnabled(false);
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_settings);
    }

}
