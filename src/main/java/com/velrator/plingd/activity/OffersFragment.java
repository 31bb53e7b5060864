/*
 * Shows offers in a vertical pager when the "PREF_OFFERS" preference is true, and otherwise shows
 * a coming-soon panel. The offers come from an ActiveAndroid query over OfferDn rows.
 * OfferPagerAdapter builds one page per offer, with an image sized from the screen width and a
 * click that opens OfferExpantion for that offer. onResume sets the action bar title from the same
 * preference, and the options menu hides the offer and search items and turns the store item into
 * a fresh StoreTabFragment with an empty back stack.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.extras.VerticalViewPager;
import com.velrator.plingd.util.AppSettings;

import java.util.List;

public class OffersFragment extends BaseFragment {


	/**
	 * Set in onCreateView and read in onOptionsItemSelected, so the store action relies on the
	 * view having been created.
	 */
	SharedPreferences prefs;
	private VerticalViewPager pager;
	List<OfferDn> offers = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.offer_recommended,
				container, false);


		prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// The preference defaults to false, so offers stay hidden until it is set.
		boolean showOffers = prefs.getBoolean("PREF_OFFERS", false);
		if(showOffers){
			this.pager = (VerticalViewPager) rootView.findViewById(R.id.vertical_viewpager_ofr);
			offers = loadOffers(false);
			this.pager.setAdapter(new OfferPagerAdapter(offers, getActivity()));
		}
		else{
			rootView.findViewById(R.id.offer_rec_rl).setVisibility(View.GONE);
			rootView.findViewById(R.id.offer_coming_soon_rl).setVisibility(View.VISIBLE);
		}
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The preference is read again here so that the title follows its current value each time
		// the fragment resumes.
		boolean offerFlag = this.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("PREF_OFFERS", false);
		if (offerFlag) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_offers);
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_navigation);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	private List<OfferDn> loadOffers(boolean isRead) {
		// Returns the rows where li is not -1 and r is 1, possibly none; an empty list gives an
		// empty pager.
		List<OfferDn> offersList = new Select().from(OfferDn.class).
				where("li <> -1 and r = 1").
						execute();

		return offersList;
	}

	// adapter
	private class OfferPagerAdapter extends PagerAdapter {
		List<OfferDn> offers;
		Context context;

		public OfferPagerAdapter(List<OfferDn> offers, Context context) {
			this.offers = offers;
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return offers == null ? 0 : offers.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem returned as the key object.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final OfferDn offer = this.offers.get(position);
			View view = OffersFragment.this.getActivity()
					.getLayoutInflater().inflate(R.layout.view_pager, null);

			TextView recOfrDescription = (TextView) view
					.findViewById(R.id.rec_ofr_description);
			ImageView imageView = (ImageView) view.findViewById(R.id.rec_ofr_image);
			TextView count_tv = (TextView) view.findViewById(R.id.count_n);

			// The counter shows 1-based pages: position + 1 is added as numbers before the string
			// joins, so index 0 of 5 offers reads "1 / 5".
			count_tv.setText(position + 1 + " / " + this.offers.size() );

			// Image height is the page size minus the padding, times 1.33, truncated. For example,
			// with screenWidth 720 and 48 px of padding: 672 * 1.33 = 893.76, giving 893.
			int totalPadding = (int) context.getResources().getDimension(R.dimen.dp24);
			int finalSize = (AppSettings.screenWidth - totalPadding);
			int finalHeight = Double.valueOf(finalSize * 1.33).intValue();

			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,finalHeight));

			// Picasso shows a placeholder while the offer image loads from its local or remote
			// URI.
			com.squareup.picasso.Picasso.with(OffersFragment.this.getActivity()).load(offer.getLocalOrRemoteUri()).placeholder(R.drawable.preloadimage).into(imageView);

			recOfrDescription.setText(offer.text);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The offer's externalId is passed under "ofId" so that the expanded screen
					// opens this offer.
					Intent expantionIntent = new Intent(context, OfferExpantion.class);
					expantionIntent.putExtra("ofId", offer.externalId);
					context.startActivity(expantionIntent);
				}
			});
			// The page must be added to the container and returned, because isViewFromObject pairs
			// the two by identity.
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the options menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.offer_menu, menu);
		MenuItem offerItem = menu.findItem(R.id.action_offer);
		// The offer and search items are hidden on this screen, leaving the other items of the
		// menu visible.
		offerItem.setVisible(false);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {

			case R.id.action_store:

				// Records store as the current section both in the static field and in preferences
				// under "NavigationActivity.name".
				NavigationActivity.currentFragmentClass = "store";
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("NavigationActivity.name", "store");
				editor.apply();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// Pops the whole back stack first, so the back button does not return to earlier
				// screens once the store is shown under the "store" tag.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit).replace(R.id.container, new StoreTabFragment(), "store").commit();
				return true;
			default:
				// Other items are left to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}
}
