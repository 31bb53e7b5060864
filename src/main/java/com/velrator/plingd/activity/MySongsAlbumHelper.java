/*
 * Builds the downloaded-albums view for a host activity without a fragment. createView inflates
 * the layout, loads MediaLibrary.getDownloadedAlbums, keeps one album per name and shows them in a
 * filterable ListView through AlbumGridAdapter; when there are no albums, it falls back to an
 * adapter over null. refreshList later reloads the albums and swaps in a new adapter, using
 * listView and filterEdit from createView, so createView must run first. selectionPosition is a
 * one-shot scroll position that is applied and then reset.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velrator.plingd.R;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.extras.adapters.AlbumGridAdapter;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MySongsAlbumHelper {

    /** The layout params. */
	RelativeLayout.LayoutParams layoutParams;
	
	/**
	 * Scroll position applied on the next build with albums and then reset to 0.
	 */
	public static int selectionPosition;
	
	FragmentActivity activity;

	public MySongsAlbumHelper(FragmentActivity activity)
	{
		this.activity = activity;
	}

    /** The root view. */
    View rootView;
	
	private EditText filterEdit;
	
	/** The container. */
	LinearLayout container;

	/** The albums. */
	Set<Album> albums;
    
    /** The list view. */
    ListView listView;
    
    /** The adapter. */
    AlbumGridAdapter adapter;

    /** The prefs. */
    SharedPreferences prefs;

	public View createView() {
		try{
        // Inflated with no parent; the caller attaches the returned view.
        rootView = View.inflate(activity, R.layout.mysongs_album, null);

		MediaLibrary.measureScreenSize(activity);
        prefs = activity.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.container = new LinearLayout(activity);
		this.container.setLayoutParams(layoutParams);
		this.container.setOrientation(LinearLayout.VERTICAL);
		listView = (ListView)rootView.findViewById(R.id.scroll_mySongs);
		 filterEdit = (EditText)rootView.findViewById(R.id.filter_mysongs);
		List<Album> offlineList = MediaLibrary.getDownloadedAlbums();
		
		// A null or empty result leads to the fallback adapter below, and the filter field keeps
		// its layout visibility.
		if((offlineList != null)&& (offlineList.size() != 0))
		{
			filterEdit.setVisibility(View.VISIBLE);
			
			offlineList = removeDuplicateAlbums(offlineList);
			
			albums = new HashSet<Album>();
			albums.addAll(offlineList);
			 adapter = new AlbumGridAdapter(activity,offlineList,activity.getSupportFragmentManager(),
					 listView);
			
			listView.setAdapter(adapter);
			filterEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    // Each change re-filters the adapter with the whole current text.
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
			
			 // Applies the pending scroll position once, then clears it.
			 listView.setSelection(selectionPosition);
			 selectionPosition = 0;
		}
		else
		{
			// With no albums, the adapter is built over a null list.
			adapter = new AlbumGridAdapter(activity,null,activity.getSupportFragmentManager(),
					 listView);
			listView.setAdapter(adapter);
		}
		}catch(Exception e)
		{

		}

        return rootView;
	}

	/**
	 * Rebuilds the list from the current downloaded albums, replacing the adapter each time
	 * instead of updating the old one.
	 */
	public void refreshList()
	{
		try {

			List<Album> offlineList = MediaLibrary.getDownloadedAlbums();
			if ((offlineList != null) && (offlineList.size() != 0)) {
				filterEdit.setVisibility(View.VISIBLE);
				offlineList = removeDuplicateAlbums(offlineList);
				albums = new HashSet<Album>();
				albums.addAll(offlineList);
				listView.setAdapter(null);
				adapter = new AlbumGridAdapter(activity, offlineList, activity.getSupportFragmentManager(),
						listView);
				listView.setAdapter(adapter);
			} else {
				offlineList = MediaLibrary.getStreamedAlbums();
				adapter = new AlbumGridAdapter(activity, null, activity.getSupportFragmentManager(),
						listView);
				listView.setAdapter(adapter);
			}
		}catch(Exception e){
			// Failures are logged and the previous list stays on screen.
			Log.e("TAG","Error repopulating Mysongs",e);
		}


	}
	/**
	 * Keeps the first album for each name and removes later duplicates from the input list itself,
	 * so the caller's list is changed too. For names [a, b, a], both lists end up holding the
	 * first two albums.
	 */
	public List<Album> removeDuplicateAlbums(List<Album> albums)
	{
		
		List<String> albumNames = new ArrayList<String>();
		List<Album> newAlbums = new ArrayList<Album>();
		Iterator<Album> i = albums.iterator();
		
		while(i.hasNext())
		{
			Album album = i.next();
			String name = album.name;

			if(albumNames.contains(name))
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

}
