/*
 * Shows albums as a two-column grid inside a ListView: each list row is a horizontal LinearLayout
 * holding two album cards, or one card plus an invisible placeholder when the album count is odd.
 * The constructor measures the screen once and fixes the card and label sizes, and getView builds
 * each row from createAlbumCard. Tapping a card opens that album's AlbumSongsFragment. The Filter
 * replaces the visible albums list with a name-matched subset of allAlbums and tells the ListView
 * to redraw.
 */
package com.velrator.plingd.extras.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumSongsFragment;
import com.velrator.plingd.activity.MySongsAlbumHelper;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class DeviceAlbumGridAdapter extends BaseAdapter implements Filterable {

	Context context;
	/**
	 * albums is what getCount and getView read, while allAlbums keeps the full list so filtering
	 * always starts from it. Both begin as the same list object.
	 */
	List<Album> albums;
	List<Album> allAlbums;
	int padding, labelPadding;
	FragmentManager fragmentManager;
	private AlbumFilter albumFilter;
	/**
	 * Shared by every card, so all image squares and labels have the same size.
	 */
	RelativeLayout.LayoutParams imageParams;
	RelativeLayout.LayoutParams labelParams;
	/**
	 * Read on each tap to save the first visible row before navigating away.
	 */
	ListView listView;

	/**
	 * context must be an Activity, because the constructor casts it for measureScreenSize.
	 */
	public DeviceAlbumGridAdapter(Context context, List<Album> _albums, FragmentManager fm, ListView lv) {

		this.context = context;
		this.albums = _albums;
		this.allAlbums = _albums;
		this.fragmentManager = fm;
		listView = lv;

		// Runs before the sizes below read AppSettings.screenWidth.
		MediaLibrary.measureScreenSize((Activity) context);
		int margins = (int) context.getResources().getDimension(R.dimen.dp30);
		padding = (int) context.getResources().getDimension(R.dimen.dp10);
		// Image squares and labels are half of screenWidth minus the dp30 margin. For example,
		// screenWidth 1080 with a 90 px margin gives 450 px.
		labelParams = new RelativeLayout.LayoutParams((AppSettings.screenWidth / 2) - margins, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		labelParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		labelPadding = (int) context.getResources().getDimension(R.dimen.dp5);
		imageParams = new RelativeLayout.LayoutParams((AppSettings.screenWidth / 2) - margins, (AppSettings.screenWidth / 2) - margins);
	}

	@Override
	public int getCount() {
		// Each row holds two albums, rounded up: 5 albums give 2 + 1 = 3 rows, 4 give 2, and 0
		// give 0.
		return (albums.size() / 2) + (albums.size() % 2);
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
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout itemHolder = new LinearLayout(context);
		itemHolder.setGravity(Gravity.CENTER);

		// The loop body runs at most once. It starts at album 2 × position and adds that card,
		// then either adds the next card and breaks, or, when that album is the last, adds a
		// padded invisible view sized by labelParams so the lone card keeps its column. With 5
		// albums, row 2 starts at index 4, the last, and gets the placeholder.
		for (int i = (position * 2); (albums.size() - 1) >= i; i += 1) {
			itemHolder.addView(createAlbumCard(i));
			if ((albums.size() - 1) > i) {
				itemHolder.addView(createAlbumCard(i + 1));
				i += 1;
				break;
			}

			RelativeLayout mycard = new RelativeLayout(context);
			mycard.setHorizontalGravity(Gravity.CENTER);
			mycard.setPadding(padding, padding, padding, 0);

			View dummyView = new View(context);
			dummyView.setLayoutParams(labelParams);
			dummyView.setVisibility(View.INVISIBLE);
			mycard.addView(dummyView);

			itemHolder.addView(mycard);
			break;
		}

		return itemHolder;
	}

	private RelativeLayout createAlbumCard(int pos) {

		final Album album = albums.get(pos);

		RelativeLayout mycard = new RelativeLayout(context);
		mycard.setHorizontalGravity(Gravity.CENTER);

		// Even-indexed cards, in the left column, are padded on both sides, and odd ones only on
		// the right, so the gap between columns is one padding wide rather than two.
		if (pos % 2 == 0) {
			mycard.setPadding(padding, padding, padding, 0);
		} else {
			mycard.setPadding(0, padding, padding, 0);
		}

		// Inflated with a null parent, so the store_card root's own layout params are not applied;
		// card size comes from imageParams and labelParams.
		View child = LayoutInflater.from(context).inflate(R.layout.store_card, null);
		LinearLayout storeItem = (LinearLayout) child.findViewById(R.id.store_card_ll);
		storeItem.setOrientation(LinearLayout.VERTICAL);
		storeItem.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(R.drawable.gray);
		imageView.setLayoutParams(imageParams);
		album.loadImage(context, imageView);

		TextView label = new TextView(context);
		label.setText(album.name);
		label.setSingleLine(true);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setTypeface(null, Typeface.BOLD);
		label.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setLayoutParams(labelParams);
		storeItem.addView(imageView);
		storeItem.addView(label);
		mycard.addView(child);

		mycard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The first visible list row is saved in the static
				// MySongsAlbumHelper.selectionPosition before the fragment is replaced.
				MySongsAlbumHelper.selectionPosition = listView.getFirstVisiblePosition();

				AlbumSongsFragment alb = new AlbumSongsFragment();
				// The fragment is given the album's external id and album type, and the
				// replacement is added to the back stack under "pstack".
				alb.setAlbum( album.externalId,album.albumType);
				/* Toggle what the the fragmentmanager manager
				 * displays in the container view */
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
				fragmentTransaction.replace(R.id.container, alb);
				fragmentTransaction.addToBackStack("pstack");
				fragmentTransaction.commit();

			}
		});

		return mycard;
	}

	@Override
	public Filter getFilter() {
		// Created on first request, and later calls get the same instance.
		if (albumFilter == null)
			albumFilter = new AlbumFilter();

		return albumFilter;
	}

	private class AlbumFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// NOTE: this function is *always* called from a background thread,
			// and
			// not the UI thread.
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.length() > 0) {

				ArrayList<Album> filt = new ArrayList<Album>();

				for (int i = 0; i < allAlbums.size(); i++) {

					// A case-insensitive substring match on the album name: the constraint "rock"
					// matches "Classic Rock Hits".
					if ((allAlbums.get(i).name.toUpperCase()).contains(constraint.toString().toUpperCase())) {
						filt.add(allAlbums.get(i));
					}

				}

				result.count = filt.size();
				result.values = filt;
			} else {

				// add all objects

				result.count = allAlbums.size();
				// A null or empty constraint returns allAlbums itself, which restores the full
				// list.
				result.values = allAlbums;
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// NOTE: this function is *always* called from the UI thread.
			albums = (ArrayList<Album>) results.values;
			// has the filtered values
			notifyDataSetChanged();
			// notifies the data with
			// new filtered values
		}

	}
}
