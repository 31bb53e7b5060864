/*
 * Builds the playlist overview list. Two built-in entries, favorites and top played, appear only
 * when they have songs, followed by every saved playlist that has at least one song, except the
 * one named "default". Counts come from raw SQL that mirrors the queries PlaylistSongsFragment
 * uses, and the rows go to a PlaylistGridAdapter together with a query for each playlist's art.
 * When there are no rows at all, the no_playlist view is shown instead. listView and
 * selectionPosition are static, so they outlive each build.
 */
package com.velrator.plingd.activity;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.ActiveAndroid;
import com.velrator.plingd.R;
import com.velrator.plingd.extras.adapters.PlaylistGridAdapter;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsView {
    /**
     * Reassigned on every buildView, so it points at the most recently built list.
     */
    public static ListView listView;
    public static int selectionPosition;
    View view;
    RelativeLayout.LayoutParams linearLayoutParams;
    LinearLayout ll;
    PlaylistGridAdapter adapter;
    FragmentActivity activity;

    public PlaylistsView(FragmentActivity activity) {
        this.activity = activity;
    }

    public View buildView() {

        try {
            view = View.inflate(activity, R.layout.playlist_main2, null);
            MediaLibrary.measureScreenSize(activity);
            linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll = new LinearLayout(activity);
            ll.setLayoutParams(linearLayoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            listView = (ListView) view.findViewById(R.id.pm_scroll);

            List<PlaylistItem> playlists = new ArrayList<PlaylistItem>();
            int noOfFavs = 0;
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT  count(1) from song where IsLiked = 1", null);
            if (cursor.moveToFirst()) {
                noOfFavs = cursor.getInt(0);
            }
            cursor.close();

            int noOfTop = 0;
            // The inner LIMIT caps the count at 25, so 40 songs with lc above 3 count as 25,
            // matching the list the fragment shows.
            cursor = ActiveAndroid.getDatabase().rawQuery("SELECT  count(1) from (SELECT  * from song where lc > 3 limit 25)", null);
            if (cursor.moveToFirst()) {
                noOfTop = cursor.getInt(0);
            }
            cursor.close();

            if (noOfFavs > 0) {
                PlaylistItem favs = new PlaylistItem();
                // -2 and -1 fall into the branches PlaylistSongsFragment treats as favorites and
                // as the top-played list.
                favs.id = -2;
                favs.name = activity.getString(R.string.favorites);
                favs.count = noOfFavs;
                playlists.add(favs);
            }
            if (noOfTop > 0) {
                PlaylistItem top25 = new PlaylistItem();
                top25.id = -1;
                top25.name = activity.getString(R.string.topplayed);
                top25.count = noOfTop;
                playlists.add(top25);
            }


            // The inner join drops playlists with no songs, so an empty saved playlist never
            // appears; count(1) gives each playlist's number of entries.
            cursor = ActiveAndroid.getDatabase().rawQuery("Select p.id, p.name, count(1) cc from Playlist p inner join PlayListSong ps on p.id = ps.playlist where p.name <> 'default'" +
                    " group by p.id,p.name", null);
            while (cursor.moveToNext()) {
                PlaylistItem p = new PlaylistItem();
                p.id = cursor.getInt(0);
                p.name = cursor.getString(1);
                p.count = cursor.getInt(2);
                playlists.add(p);
            }
            cursor.close();
            if (playlists.size() == 0) {
                view.findViewById(R.id.no_playlist).setVisibility(View.VISIBLE);
            } else {
                // The ? in the art query is the playlist id; it is the same album lookup the
                // add-to-playlist dialog runs.
                adapter = new PlaylistGridAdapter(activity, playlists, activity.getSupportFragmentManager(), "select a.* from album a inner join song s on a.Id = s.album " +
                        " inner join PlayListSong ps on ps.song = s.Id inner join Playlist p on p.Id = ps.playlist where p.Id = ? limit 1");

                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Restores the saved position, then clears it so the next build starts at the top
                // unless a new position is set.
                listView.setSelection(selectionPosition);
                selectionPosition = 0;
            }
        } catch (Exception ex) {
        }
        // Returns null if inflation itself failed, since the catch swallows every exception.
        return view;
    }

    /**
     * Row model for the adapter. id is negative for the two built-in lists and is the Playlist id
     * otherwise.
     */
    public static class PlaylistItem {
        public int id;
        public String name;
        public int count;
    }
}
