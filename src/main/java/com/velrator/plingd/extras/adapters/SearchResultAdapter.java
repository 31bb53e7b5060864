/*
 * Shows album search results from the paging adapter's items, with each row giving the name and
 * the small art. Tapping a row opens AlbumOnlineFragment in the main container. For listType
 * "ALBUM" the AlbumItem is passed straight through. Any other type gets a StoreItem built from the
 * item's name, id and art URLs.
 */
package com.velrator.plingd.extras.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.StoreItem;

/**
 * Lists search results held in items. Each getView inflates a new layout and does not reuse
 * convertView.
 */
public class SearchResultAdapter extends com.paging.listview.PagingBaseAdapter<AlbumItem> {

    private Context context;
    /**
     * Compared to "ALBUM" on each tap to choose how the result is handed to the fragment. Any
     * other value takes the StoreItem path.
     */
    private String listType;

    public SearchResultAdapter(Context context, String listType) {
        this.context = context;
        this.listType = listType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        final AlbumItem album = items.get(position);
        RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.albumlistlayout, null);
        // The row id is the album id parsed as an int, so a non-numeric id throws here.
        layout.setId(Integer.parseInt(album.getId()));
        TextView textView = (TextView) layout.findViewById(R.id.firstLine);
        textView.setText(album.getName());
        ImageView imgView = (ImageView) layout.findViewById(R.id.albumart);
        // The preload image shows until Picasso has loaded the small art.
        Picasso.with(context).load(album.getArtS()).placeholder(R.drawable.preloadimage).into(imgView);

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                AlbumOnlineFragment fragment = new AlbumOnlineFragment();
                if (listType.equals("ALBUM")) {
                    fragment.selectAlbumItem(album);
                } else {
                    StoreItem storeItem = new StoreItem();
                    storeItem.setName(album.getName());
                    // The same id string is parsed again as a long to become the StoreItem's cid.
                    storeItem.setCid(Long.parseLong(album.getId()));
                    storeItem.setArtbig(album.getArtB());
                    storeItem.setArtsm(album.getArtS());
                    fragment.selectStoreItem(storeItem);
                }
                // The animation order is the reverse of the playlist screens' order.
                ft.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_in, R.anim.slide_out);
                // The "search2" tag lets the fragment be found later, and the "tag" back-stack
                // entry lets Back return to the results.
                ft.replace(R.id.container, fragment, "search2");
                ft.addToBackStack("tag");
                ft.commit();
            }
        });

        return layout;
    }
}
