/*
 * Builds a two-column grid of album cards on a ListView, with each list row holding two cards side
 * by side. Card slot 0 opens device songs, slot 1 opens all downloaded songs, and each later slot
 * p shows the album at index p-2 of the visible list. getCount and getView map row r to slots 2r
 * and 2r+1, and fill an unmatched last slot with an invisible spacer. Tapping a card stores the
 * list's first visible row in MySongsAlbumHelper.selectionPosition, then swaps a fragment into
 * R.id.container on the back stack. The filter replaces the visible list with name matches from
 * the full list and redraws.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumSongsFragment;
import com.velrator.plingd.activity.DeviceSongsFragment;
import com.velrator.plingd.activity.MySongsAlbumHelper;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter implements Filterable {
	Context context;
	/**
	 * The list currently drawn; the filter replaces it with its results.
	 */
	List<Album> visibleAlbums;
	/**
	 * Unfiltered source for the filter; it starts as the same list reference as visibleAlbums.
	 */
	List<Album> allAlbums;
	FragmentManager fragmentManager;
	int textPadding;
	RelativeLayout.LayoutParams imageParams,textParams;
	/**
	 * Card spacing in pixels from dp10. It is separate from the dp30 local in the constructor,
	 * which only sizes the card contents.
	 */
	int padding;
	ListView listView;
	private AlbumFilter filter;

	public AlbumGridAdapter(Context context, List<Album> albums,FragmentManager fragmentManager,ListView listView) {
		this.context = context;
		this.visibleAlbums = albums;
		this.allAlbums=albums;
		this.fragmentManager=fragmentManager;
		this.listView=listView;
		// The context must be an Activity or this cast throws ClassCastException. This call runs
		// before AppSettings.screenWidth is read below.
		MediaLibrary.measureScreenSize((Activity) this.context);
		int padding = (int) context.getResources().getDimension(R.dimen.dp30);
		this.padding = (int) context.getResources().getDimension(R.dimen.dp10);

		// Half the screen minus the dp30 margin lets two cards share a row. For example, a screen
		// width of 1080 px with dp30 at 90 px gives 450 px.
		this.textParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2 - padding, RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		this.textPadding = (int) context.getResources().getDimension(R.dimen.dp5);
		// The image is square and as wide as the caption below it.
		this.imageParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2 - padding, AppSettings.screenWidth / 2 - padding);
		
	}

	@Override
	public int getCount() {
		// Two fixed cards come before the albums, so the row count is ceil((size+2)/2). For
		// example, 3 albums give 5 slots and 1+1+1 = 3 rows. A null list gives one row.
		return this.visibleAlbums  != null ?1+ this.visibleAlbums.size() / 2 + this.visibleAlbums.size() % 2 : 1 ;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is built on every call and convertView is not reused, so each scroll step
		// inflates new cards.
		LinearLayout layout = new LinearLayout(this.context);
		try {
			layout.setGravity(Gravity.CENTER);

			  // With no list, only the device card and a spacer are drawn, matching the count of
			  // 1.
			  if (this.visibleAlbums  == null) {

                RelativeLayout card = createCard(0);

                layout.addView(card);

                RelativeLayout r3 = new RelativeLayout(this.context);
                r3.setHorizontalGravity(Gravity.CENTER);

                r3.setPadding(this.padding, this.padding, this.padding, 0);
                View v = new View(this.context);
                v.setLayoutParams(this.textParams);
                v.setVisibility(View.INVISIBLE);

                r3.addView(v);
                layout.addView(r3);

            }
            else if (this.visibleAlbums .size()+1 >= position * 2)
			{
				RelativeLayout card = createCard(position * 2);

				layout.addView(card);

				// The right-hand slot exists only if 2·position+1 ≤ size+1. Otherwise the spacer
				// takes the right column, so the lone card is not centered by the row's CENTER
				// gravity.
				if (this.visibleAlbums .size()+1 > position * 2)
				{
					card = createCard(position * 2 + 1);

					layout.addView(card);
				}
				else
				{
					RelativeLayout r3 = new RelativeLayout(this.context);
					r3.setHorizontalGravity(Gravity.CENTER);

					r3.setPadding(this.padding, this.padding, this.padding, 0);
					View v = new View(this.context);
					v.setLayoutParams(this.textParams);
					v.setVisibility(View.INVISIBLE);

					r3.addView(v);
					layout.addView(r3);
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return layout;
	}

	private RelativeLayout createCard(int p) {
		// Slot 1 is the all-songs card, slot 0 is the device card, and every other slot is an
		// album.
		if(p==1)
		{
			RelativeLayout cardLayout = new RelativeLayout(this.context);
			cardLayout.setHorizontalGravity(Gravity.CENTER);
			this.setCardPadding(p, cardLayout);

			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater.inflate(R.layout.store_card, null);

			LinearLayout ll = (LinearLayout) view.findViewById(R.id.store_card_ll);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);

			ImageView image = new ImageView(this.context);
			image.setScaleType(ScaleType.FIT_XY);

			image.setLayoutParams(this.imageParams);

			image.setImageResource(R.drawable.all_songs);

			TextView text = new TextView(this.context);
			
			text.setText(context.getString(R.string.all_songs));
			text.setSingleLine(true);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			text.setTypeface(null, Typeface.BOLD);

			text.setPadding(this.textPadding, this.textPadding, this.textPadding, this.textPadding);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setLayoutParams(this.textParams);

			ll.addView(image);
			ll.addView(text);

			cardLayout.addView(view);

			// ------------------------click listener--------------------------
			cardLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Before navigating, the grid's scroll row is written to a static field on
					// MySongsAlbumHelper.
					MySongsAlbumHelper.selectionPosition=listView.getFirstVisiblePosition();
					AlbumSongsFragment fragment=new AlbumSongsFragment();
					// Without an album set, this fragment is told to load the downloaded songs
					// instead.
					fragment.loadDownloadedSongs();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

					
					fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
					fragmentTransaction.replace(R.id.container, fragment);

					// Back-stack entry so pressing back pops the fragment and shows the grid
					// again.
					fragmentTransaction.addToBackStack("pstack");

					fragmentTransaction.commit();
				}
			});



			return cardLayout;

		}
		else if(p==0)
		{
			RelativeLayout cardLayout = new RelativeLayout(this.context);
			cardLayout.setHorizontalGravity(Gravity.CENTER);
			this.setCardPadding(p, cardLayout);

			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater.inflate(R.layout.store_card, null);

			LinearLayout ll = (LinearLayout) view.findViewById(R.id.store_card_ll);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);

			ImageView image = new ImageView(this.context);
			image.setScaleType(ScaleType.FIT_XY);

			image.setLayoutParams(this.imageParams);

			image.setImageResource(R.drawable.from_phone);

			TextView text2 = new TextView(this.context);
			text2.setText(context.getString(R.string.all_songs_phone));
			text2.setSingleLine(true);
			text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			text2.setTypeface(null, Typeface.BOLD);

			text2.setPadding(this.textPadding, this.textPadding, this.textPadding, this.textPadding);
			text2.setGravity(Gravity.CENTER_HORIZONTAL);
			text2.setLayoutParams(this.textParams);

			ll.addView(image);
			ll.addView(text2);

			cardLayout.addView(view);

			// ------------------------click listener--------------------------
			cardLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    MySongsAlbumHelper.selectionPosition=listView.getFirstVisiblePosition();
					DeviceSongsFragment fragment=new DeviceSongsFragment();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
					fragmentTransaction.replace(R.id.container, fragment);

					fragmentTransaction.addToBackStack("pstack");

					fragmentTransaction.commit();
				}
			});

			return cardLayout;

		}

		// Slots from 2 onward map to albums, so slot 2 shows album 0 and slot 5 shows album 3.
		final Album album = this.visibleAlbums .get(p-2);

		RelativeLayout cardLayout = new RelativeLayout(this.context);
		cardLayout.setHorizontalGravity(Gravity.CENTER);
		// Padding depends on slot parity, which decides the column.
		this.setCardPadding(p, cardLayout);

		LayoutInflater layoutInflater = LayoutInflater.from(this.context);
		View view = layoutInflater.inflate(R.layout.store_card, null);

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.store_card_ll);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView image = new ImageView(this.context);
		image.setScaleType(ScaleType.FIT_XY);
		image.setBackgroundResource(R.drawable.gray);
		image.setLayoutParams(this.imageParams);

		album.loadImage(this.context, image);

		TextView text = new TextView(this.context);
		text.setText(album.name);
		text.setSingleLine(true);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		text.setTypeface(null, Typeface.BOLD);

		text.setPadding(this.textPadding, this.textPadding, this.textPadding, this.textPadding);
		text.setGravity(Gravity.CENTER_HORIZONTAL);

		text.setLayoutParams(this.textParams);

		ll.addView(image);
		ll.addView(text);

		cardLayout.addView(view);

		// ------------------------click listener--------------------------
		cardLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                MySongsAlbumHelper.selectionPosition=listView.getFirstVisiblePosition();
				AlbumSongsFragment fragment=new AlbumSongsFragment();
				// The album is captured as final so the listener can pass its externalId and
				// albumType to the fragment.
				fragment.setAlbum(album.externalId,album.albumType);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
				fragmentTransaction.replace(R.id.container, fragment);

				fragmentTransaction.addToBackStack("pstack");

				fragmentTransaction.commit();
			}
		});

		return cardLayout;
	}

	private void setCardPadding(int pos, RelativeLayout cardLayout) {
		// Even slots sit in the left column and get padding on both sides, while odd slots get it
		// only on the right. That keeps a single gap between the two cards. With padding 30 the
		// row reads 30|card|30|card|30.
		if (pos % 2 == 0)
			cardLayout.setPadding(this.padding, this.padding, this.padding, 0);
		else
			cardLayout.setPadding(0, this.padding, this.padding, 0);
	}

	@Override
	public Filter getFilter() {
		// Created on first request, then the same filter instance is reused.
		if (filter == null) {
			filter = new AlbumFilter();
		}
		return filter;
	}

	private class AlbumFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// Matching is a case-insensitive substring test on album.name after upper-casing both
			// sides. For example, "bea" matches "Abbey Road Beats".
			if (constraint != null && constraint.length() > 0) {
				ArrayList<Album> list = new ArrayList<Album>();
				for (int i = 0; i < allAlbums.size(); i++) {
					Album album = allAlbums.get(i);

						if (album.name.toUpperCase().contains(constraint.toString().toUpperCase())) {
							list.add(allAlbums.get(i));
						}

				}

				results.count = list.size();
				results.values = list;

			} else {
				// A null or empty constraint returns the allAlbums list itself, so clearing the
				// search restores every album.
				results.count = allAlbums.size();
				results.values = allAlbums;
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// The cast requires an ArrayList. Because an empty constraint hands back allAlbums,
			// the list given to the constructor must be an ArrayList too. notifyDataSetChanged
			// then recomputes the rows from the new size.
			visibleAlbums = (ArrayList<Album>) results.values;
			notifyDataSetChanged();
		}
	}

}
