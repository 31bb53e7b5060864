/*
 * Shows a paged list of artists, one row per ArtistInfo held in the paging base adapter's items
 * list, with each row showing the artist's name and a thumbnail that Picasso loads. Tapping a row
 * opens an AlbumOnlineFragment for that artist in the activity's container, with slide animations
 * and a back-stack entry.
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
import com.velrator.plingd.model.ArtistInfo;

public class ArtistListAdapter extends com.paging.listview.PagingBaseAdapter<ArtistInfo> {

    private Context context;

    /**
     * The context is used for inflating rows and loading images, and later in the click handler as
     * the activity that owns the fragment manager.
     */
    public ArtistListAdapter(Context c){
        this.context = c;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            final ArtistInfo ai = items.get(position);
            // A fresh row is inflated on every call and convertView is not reused.
            RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.albumlistlayout, null);
            // The artist id string is parsed into the view id, so an id that is not numeric throws
            // NumberFormatException while the row is built.
            layout.setId(Integer.parseInt(ai.getId()));
            TextView firsttxt = (TextView) layout.findViewById(R.id.firstLine);
            firsttxt.setText(ai.getName());
            ImageView imageview = (ImageView) layout.findViewById(R.id.albumart);
            Picasso.with(context)
                    .load(ai.getArtS())
                    .placeholder(R.drawable.preloadimage)
                    .into(imageview);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires context to be an instance of FragmentActivity; any other Context throws
                    // ClassCastException here.
                    FragmentTransaction i = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                    // The fragment is given the tapped artist before the transaction is committed.
                    AlbumOnlineFragment aof = new AlbumOnlineFragment();
                    aof.selectArtist(ai);
                    i.setCustomAnimations(R.anim.slide_enter,R.anim.slide_exit,R.anim.slide_in,R.anim.slide_out);
                    // The new fragment replaces whatever R.id.container holds and is tagged
                    // "search2". The back-stack entry added next lets Back return to this list.
                    i.replace(R.id.container, aof,"search2");
                    i.addToBackStack("tag");
                    i.commit();

                }
            });

            return layout;
        }

    }
