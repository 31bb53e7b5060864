/*
 * Builds a two-column grid of playlist cards for a list view, so each row from getView shows the
 * playlists at indexes 2*position and 2*position+1. The constructor works out layout params once
 * from the screen width, and every card reuses them. buildCard inflates a card and loads its art:
 * from an Album row fetched with sqlQuery for positive ids, or from a bundled drawable for ids -2
 * and -1. It then sets the capitalised name and the song count. Tapping a card replaces the
 * container with PlaylistSongsFragment, and the grid's scroll position is stored in PlaylistsView
 * first.
 */
package com.velrator.plingd.extras.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.PlaylistSongsFragment;
import com.velrator.plingd.activity.PlaylistsView;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.util.AppSettings;

import java.util.List;

public class PlaylistGridAdapter extends BaseAdapter {

    /**
     * The context must be an Activity, both for the cast in the constructor and for building
     * views.
     */
    Context context;
    /**
     * Read by index on every getView call and not copied, so changes made by the caller show on
     * the next layout pass.
     */
    List<PlaylistsView.PlaylistItem> playlists;
    FragmentManager fragmentManager;
    /**
     * Raw SQL with one bound argument, the playlist id, that must return a single Album row.
     */
    String sqlQuery;
    /**
     * Each params object is shared by every view it is set on, so a change to one changes all
     * cards at once.
     */
    RelativeLayout.LayoutParams artLayoutParams, cardLayoutParams;
    /**
     * Pixel values from dimension resources: the outer card padding and the padding around the
     * text lines.
     */
    int paddingPx, smallPaddingPx;

    public PlaylistGridAdapter(Context context, List<PlaylistsView.PlaylistItem> playlists,
                             FragmentManager fManager, String sqlQuery) {
        this.context = context;
        this.playlists = playlists;
        this.fragmentManager = fManager;
        this.sqlQuery = sqlQuery;
        // The cast requires the context to be an Activity. This runs before AppSettings.screenWidth
        // is read below.
        com.velrator.plingd.util.MediaLibrary.measureScreenSize((Activity) context);

        // Each card is half the page width minus the gap. For example, with screenWidth 1080 and a 90
        // px gap, 540 - 90 = 450 px per card.
        int gap = (int) context.getResources().getDimension(R.dimen.dp30);
        cardLayoutParams = new RelativeLayout.LayoutParams(
                AppSettings.screenWidth / 2 - gap, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cardLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paddingPx = (int) context.getResources().getDimension(R.dimen.dp10);
        smallPaddingPx = (int) context.getResources().getDimension(R.dimen.dp5);
        // The art is a square whose side equals the card width, so all cards in the grid have the
        // same image size.
        artLayoutParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2 - gap,
                AppSettings.screenWidth / 2 - gap);
    }

    // two playlists per row
    @Override
    public int getCount() {
        // Rounds up for an odd count. With 5 playlists this gives 2 + 1 = 3 rows, and the last row
        // has one card.
        return (playlists.size() / 2) + (playlists.size() % 2);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new LinearLayout is built on every call and the recycled view is ignored, so rows
        // never carry state from earlier bindings.
        LinearLayout rootLayout = new LinearLayout(context);
        // Any exception while building ends the row early, and the layout is returned with
        // whatever cards were already added.
        try {
            rootLayout.setGravity(Gravity.CENTER);
            // The left card always exists. For example, row 2 maps to playlist index 4.
            rootLayout.addView(buildCard(position * 2));

            // With 5 playlists, row 2 checks 5 > 5, which is false, so an invisible view of card
            // width fills the right column to keep the left card in place.
            if (playlists.size() > ((position * 2) + 1)) {
                rootLayout.addView(buildCard((position * 2) + 1));
            } else {
                RelativeLayout blank = new RelativeLayout(context);
                blank.setHorizontalGravity(Gravity.CENTER);
                blank.setPadding(paddingPx, paddingPx, paddingPx, 0);
                View placeholder = new View(context);
                placeholder.setLayoutParams(cardLayoutParams);
                placeholder.setVisibility(View.INVISIBLE);
                blank.addView(placeholder);
                rootLayout.addView(blank);
            }
        } catch (Exception ignored) {
        }
        return rootLayout;
    }

    private RelativeLayout buildCard(int pos) {

        final PlaylistsView.PlaylistItem item = playlists.get(pos);
        RelativeLayout cardLayout = new RelativeLayout(context);

        cardLayout.setHorizontalGravity(Gravity.CENTER);

        // Even indexes are the left column and get padding on both sides, while odd ones get only
        // right padding, so the gap between columns is one padding wide.
        if (pos % 2 == 0) {
            cardLayout.setPadding(paddingPx, paddingPx, paddingPx, 0);
        } else {
            cardLayout.setPadding(0, paddingPx, paddingPx, 0);
        }

        View card = LayoutInflater.from(context).inflate(R.layout.store_card, null);
        LinearLayout cardLl = (LinearLayout) card.findViewById(R.id.store_card_ll);
        cardLl.setOrientation(LinearLayout.VERTICAL);
        cardLl.setGravity(Gravity.CENTER_HORIZONTAL);

        final ImageView art = new ImageView(context);
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        art.setBackgroundResource(R.drawable.gray);
        art.setLayoutParams(artLayoutParams);

        String imgPath = null;
        // Only positive ids are stored playlists with album art. The id goes in as the single
        // query argument, as text.
        if (item.id > 0) {
            Album album = SQLiteUtils.rawQuerySingle(Album.class, sqlQuery, new String[]{"" + item.id});
            album.loadImage(context, art);
            imgPath = album.getImagePath();
        } else {
            // Ids -2 and -1 are built-in lists with fixed images. Any other non-positive id keeps
            // only the gray background.
            if (item.id == -2)
                art.setImageResource(R.drawable.likedsongs);
            if (item.id == -1)
                art.setImageResource(R.drawable.mostplayed);
        }
        // A final copy is taken so the click listener can capture it. It stays null unless an
        // album image path was loaded.
        final String path = imgPath;

        TextView albumTitle = new TextView(context);
        albumTitle.setSingleLine(true);
        albumTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        albumTitle.setPadding(smallPaddingPx, smallPaddingPx, smallPaddingPx, 0);
        albumTitle.setTypeface(null, Typeface.BOLD);
        albumTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        albumTitle.setLayoutParams(cardLayoutParams);

        TextView songCount = new TextView(context);
        songCount.setSingleLine(true);
        songCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        songCount.setPadding(smallPaddingPx, 0, smallPaddingPx, smallPaddingPx);
        songCount.setGravity(Gravity.CENTER_HORIZONTAL);
        songCount.setLayoutParams(cardLayoutParams);

        // Only the first letter is upper-cased, so "rock mix" becomes "Rock mix". The name must
        // have at least one character for substring(0, 1).
        if (item.name.length() > 1)
            albumTitle.setText(item.name.substring(0, 1).toUpperCase() + item.name.substring(1));
        else
            albumTitle.setText(item.name.substring(0, 1).toUpperCase());

        // Singular only for exactly 1. A count of 0 shows "0 Songs".
        if (item.count == 1)
            songCount.setText(item.count + " Song");
        else
            songCount.setText(item.count + " Songs");

        cardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grid's first visible row is saved into a static field on PlaylistsView
                // before the grid is replaced.
                PlaylistsView.selectionPosition = PlaylistsView.listView.getFirstVisiblePosition();
                PlaylistSongsFragment detailsFragment = new PlaylistSongsFragment();
                Bundle bundle = new Bundle();
                // PlaylistSongsFragment receives the id, name and image path under these keys. "art" is
                // null for the built-in lists.
                bundle.putInt("pId", item.id);
                bundle.putString("pName", item.name);
                bundle.putString("art", path);
                detailsFragment.setArguments(bundle);
                FragmentTransaction ft = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                // Replacing the container and adding the "pstack" back-stack entry lets Back pop
                // the details fragment and show the grid again.
                ft.replace(R.id.container, detailsFragment).addToBackStack("pstack").commit();
            }
        });


        cardLl.addView(art);
        cardLl.addView(albumTitle);
        cardLl.addView(songCount);

        cardLayout.addView(card);
        return cardLayout;
    }
}
