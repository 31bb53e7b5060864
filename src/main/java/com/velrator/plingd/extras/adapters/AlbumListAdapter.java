package com.velrator.plingd.extras.adapters;

import android.content.Context;
import android.support.v4.a.k;
import android.support.v4.a.v;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.u;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.model.ArtistInfo;

/**
 * Adapter with one row per ArtistInfo. Tapping a row opens an AlbumOnlineFragment for that artist.
 */
public class AlbumListAdapter extends com.paging.listview.b<ArtistInfo> {

    private Context context;

    public AlbumListAdapter(Context c){
        this.context = c;
    }

    @Override
    public int getCount() {
        return i_2.size();
    }

    @Override
    public Object getItem(int position) {
        return i_2.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            final ArtistInfo ai = i_2.get(position);
            RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.albumlistlayout, null);
            // The row's view id is the artist id. Integer.parseInt throws NumberFormatException if
            // getId() is not a plain decimal int.
            layout.setId(Integer.parseInt(ai.getId()));
            TextView firsttxt = (TextView) layout.findViewById(R.id.firstLine);
            firsttxt.setText(ai.getName());
            ImageView imageview = (ImageView) layout.findViewById(R.id.albumart);
            u.a(context)
                    .a(ai.getArtS())
                    .a(R.drawable.preloadimage)
                    .a(imageview);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires context to be an instance of k; any other Context throws
                    // ClassCastException here.
                    v i = ((k)context).getSupportFragmentManager().a();
                    AlbumOnlineFragment aof = new AlbumOnlineFragment();
                    aof.setArtistInfo(ai);
                    i.a(R.anim.slide_enter,R.anim.slide_exit,R.anim.slide_in,R.anim.slide_out);
                    // This replaces whatever fragment is in R.id.container. Adding the transaction
                    // to the back stack lets Back return to this list.
                    i.b(R.id.container, aof,"search2");
                    i.a("tag");
                    i.c();

                }
            });

            return layout;
        }

    }
