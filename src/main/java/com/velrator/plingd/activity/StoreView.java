/*
 * Builds the online store page: it first renders a store listing cached as JSON in preferences,
 * then fetches a fresh listing in the background. The fresh listing is cached and rendered again
 * only when the response differs from the cache and has items. Each render fills mainLayout with
 * an auto-advancing carousel, a bar counting local offers and a two-column grid of store cards,
 * and taps open fragments in R.id.container under back-stack name "pstack". A failed fetch shows a
 * snackbar whose action switches the tab pager to My Songs through the event bus. The scroll view
 * and scroll offsets are static, so every instance shares them.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.event.StoreReloadEvent;
import com.velrator.plingd.event.ShowMySongsEvent;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.StoreItem;
import com.velrator.plingd.model.StoreRS;
import com.velrator.plingd.model.TypedItem;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StoreView {

    android.support.v4.app.FragmentActivity activity;
    /**
     * Running total of item sizes in the current render; a card placed while it is even starts a
     * new row.
     */
    int slotCount = 0;
    SharedPreferences prefs;
    StoreLoadTask storeLoadTask;
    ImageView cardImage;
    LinearLayout rowLayout;
    /**
     * Static, so each createView overwrites it with its own page's ScrollView.
     */
    public static ScrollView scrollView;
    LinearLayout mainLayout;
    RelativeLayout.LayoutParams cardParams;
    RelativeLayout.LayoutParams carouselParams;

    private StoreRS store;
    View rootView;
    /**
     * Index of the slide the carousel timer moves to next; see the tick trace in renderContent.
     */
    int carouselPosition;
    int carouselSize ;
    /**
     * Static offsets restored after each render; every constructor overwrites them.
     */
    public static int scrollY = -1;
    public static int scrollX = 0;
    /**
     * Auto-advance timer of the carousel, cancelled on a new render and when the page leaves its
     * window.
     */
    Timer slideTimer;

    /**
     * Stores the activity and the scroll offsets only; views are built by createView.
     */
    public StoreView(android.support.v4.app.FragmentActivity activity, int initialScrollX, int initialScrollY) {
        this.activity = activity;
        scrollX = initialScrollX;
        scrollY = initialScrollY;

    }

    public View createView() {
        try {
            // A second call returns the same view without reading the cache or fetching again.
            if (rootView != null) {
                return rootView;
            }
            rootView = View.inflate(activity, R.layout.store, null);
            int padding_carousel = (int) activity.getResources().getDimension(R.dimen.dp25);
            // Keep this call before the LayoutParams below, which are sized from
            // AppSettings.screenWidth.
            MediaLibrary.measureScreenSize(activity);
            int padding_for_each_card = (int) activity.getResources().getDimension(R.dimen.dp30);
            // Cards are square and two fit per row. With screenWidth 1080 px and dp30 = 90 px, each
            // card is 1080 / 2 - 90 = 450 px on a side. With dp25 = 75 px, the carousel is 1080 /
            // 2 - 75 = 465 px tall.
            cardParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2 - padding_for_each_card, AppSettings.screenWidth / 2 - padding_for_each_card);
            carouselParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.screenWidth / 2 - padding_carousel);
            scrollView = (ScrollView) rootView.findViewById(R.id.scroll_store);
            // A page that leaves its window is dropped (the store tab builds a new StoreView when it
            // shows the page again), so its carousel timer stops with it.
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                }

                public void onViewDetachedFromWindow(View v) {
                    if (slideTimer != null) slideTimer.cancel();
                }
            });
            mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
            prefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            // The cached listing is drawn right away so the page has content before the network
            // answers; renderContent runs only when the cache has items.
            String storeJson = prefs.getString("CONF_STORE_CACHE", null);

            if (storeJson != null) {
                try {
                    store = new GsonBuilder().create().fromJson(storeJson, StoreRS.class);
                    if (store != null && store.getItem() != null) {
                        renderContent();
                    }
                } catch (Exception e) {
                    // A cache that fails to parse is logged and skipped; the network load below
                    // still runs.
                    Log.e("StoreActivity", "Error Loading Store from cache");
                }
            }

            //Displaying Store
            storeLoadTask = new StoreLoadTask();
            storeLoadTask.execute();

            // An audit entry of type "STRV" is saved once per built view.
            Audit audit = new Audit();
            audit.type = "STRV";
            MediaLibrary.saveAudit(audit);
        } catch (Exception e) {

        }
        // Any exception in the set-up ends it early, and whatever rootView holds at that point,
        // possibly null, is returned.
        return rootView;
    }


    /**
     * Runs its work on the UI thread because StoreLoadTask calls it from its background thread;
     * each call clears mainLayout and rebuilds it from the store field.
     */
    private void renderContent() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Once a listing is drawn, the error image and text lose any tap handlers.
                    rootView.findViewById(R.id.errorimage).setOnClickListener(null);
                    rootView.findViewById(R.id.errortext).setOnClickListener(null);
                    if (mainLayout != null) {
                        int dp = (int) activity.getResources().getDimension(R.dimen.dp10);
                        int margin_carousel = (int) activity.getResources().getDimension(R.dimen.dp5);
                        int margin_carousel_bottom = (int) activity.getResources().getDimension(R.dimen.dp3);
                        int margin = (int) activity.getResources().getDimension(R.dimen.dp15);
                        int dp40 = (int) activity.getResources().getDimension(R.dimen.dp40);
                        // Emptying the layout and resetting slotCount makes a re-render start a
                        // fresh grid rather than append to the old one.
                        mainLayout.removeAllViews();
                        slotCount = 0;
                        if (store == null || store.getCarousel() == null) {

                        } else {
                            // carouselSize is the slide count at which the timer wraps back to the
                            // first slide.
                            carouselSize= store.getCarousel().size();
                            View pagerItem = View.inflate(activity,R.layout.store_slide,null);
                            final ViewPager slider = (ViewPager) pagerItem.findViewById(R.id.slider);
                            slider.setLayoutParams(carouselParams);
                            slider.setAdapter(new CarouselAdapter(store.getCarousel()));
                            CirclePageIndicator indicator = (CirclePageIndicator) pagerItem.findViewById(R.id.indicator);
                            indicator.setViewPager(slider);
                            final Handler handler = new Handler();
                            final Runnable slideRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Trace on a first render with 3 slides: carouselPosition
                                    // starts at 0 and slide 0 shows. On tick 1, 0+1 is not 0, so
                                    // the position only syncs to 1. On tick 2 they match, so slide
                                    // 1 shows and the position becomes 2. Tick 3 shows slide 2 and
                                    // sets the position to 3. On tick 4, 3 equals the size, so it
                                    // wraps to 0 and slide 0 shows. After a manual swipe the first
                                    // tick only resyncs, so the move comes one tick later.
                                    if ((slider.getCurrentItem() + 1) != (carouselPosition)) {
                                        carouselPosition = slider.getCurrentItem() + 1;
                                    } else {
                                        if (carouselPosition == carouselSize){
                                            carouselPosition = 0;
                                        }
                                        slider.setCurrentItem(carouselPosition++, true);
                                    }

                                }
                            };
                            // One timer per StoreView: the one of an earlier render stops here.
                            if (slideTimer != null) slideTimer.cancel();
                            slideTimer = new Timer();

                            // Timer tasks run on the timer's own thread, so each tick posts the
                            // move through handler, which was made on the UI thread; the first
                            // tick comes after 4000 ms and then every 4000 ms.
                            slideTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(slideRunnable);
                                }
                            }, 4000, 4000);

                            LinearLayout carouselLayout = new LinearLayout(activity);
                            carouselLayout.setPadding(margin, margin_carousel, margin, 0);
                            carouselLayout.addView(pagerItem);

                            mainLayout.addView(carouselLayout);
                        }

                        // Counts local OfferDn rows matching li <> -1 and r = 1; the bar appears
                        // only for one or more, e.g. 1 gives "1 OFFER FOR YOU" and 3 gives "3
                        // OFFERS FOR YOU".
                        List<OfferDn> offers = new Select().from(OfferDn.class).where("li <> -1 and r = 1").execute();
                        if (offers.size() != 0) {
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, dp40);
                            param.setMargins(margin, 0, margin, 0);

                            LinearLayout offerBar = new LinearLayout(activity);
                            offerBar.setBackgroundColor(activity.getResources().getColor(R.color.blue));
                            offerBar.setOrientation(LinearLayout.VERTICAL);
                            offerBar.setGravity(Gravity.CENTER_HORIZONTAL);
                            offerBar.setHorizontalGravity(Gravity.CENTER);
                            offerBar.setVerticalGravity(Gravity.CENTER);

                            TextView offerMessage = new TextView(activity);
                            offerMessage.setPadding(0, 0, 0, margin_carousel);
                            if (offers.size() == 1)
                                offerMessage.setText(offers.size() + " OFFER FOR YOU");
                            else
                                offerMessage.setText(offers.size() + " OFFERS FOR YOU");
                            offerMessage.setTextSize(16f);
                            offerMessage.setTextColor(activity.getResources().getColor(R.color.white));
                            offerMessage.setGravity(Gravity.CENTER);
                            offerBar.addView(offerMessage);
                            offerBar.setPadding(margin, margin_carousel, margin, 0);
                            offerBar.setLayoutParams(param);
                            mainLayout.addView(offerBar);
                            offerBar.setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {

                                    // Tapping the bar records an "OFSV" audit and opens
                                    // OffersFragment in the container.
                                    Audit audit = new Audit();
                                    audit.type = "OFSV";
                                    MediaLibrary.saveAudit(audit);
                                    activity.getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                                    R.anim.slide_enter, R.anim.slide_exit)
                                            .replace(R.id.container, new OffersFragment())
                                            .addToBackStack("pstack")
                                            .commit();
                                }
                            });
                        }
                        for (StoreItem item : store.getItem()) {
                            // Items named "MY" are skipped and take no slot.
                            if (item.getName().equals("MY")) {
                            } else {

                                // With every size 1, the first card sees slotCount 0, opens a row
                                // and makes it 1, so it is padded on both sides. The second sees
                                // 1, joins that row and makes it 2, so it is padded on the right
                                // only. A size-2 card starting from 0 jumps to 2, so the next card
                                // opens a new row.
                                if (slotCount % 2 == 0) {
                                    rowLayout = new LinearLayout(activity);
                                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    rowLayout.setGravity(Gravity.CENTER);
                                    mainLayout.addView(rowLayout);
                                }
                                slotCount = slotCount + item.getIsize();

                                RelativeLayout layout = new RelativeLayout(activity);
                                layout.setId(0);
                                layout.setGravity(15);
                                if (slotCount % 2 == 0)
                                    layout.setPadding(0, margin_carousel_bottom, dp, 0);
                                else
                                    layout.setPadding(dp, margin_carousel_bottom, dp, 0);

                                // Each card is a store_card layout into which the artwork image
                                // and then a bold single-line description are added.
                                View view = LayoutInflater.from(activity).inflate(R.layout.store_card,
                                        null);
                                LinearLayout frameLayout = (LinearLayout)view.findViewById(R.id.store_card_ll);

                                TextView storeItemDesc = new TextView(activity);
                                storeItemDesc.setGravity(4);
                                storeItemDesc.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                storeItemDesc.setId(0);
                                storeItemDesc.setTypeface(null, Typeface.BOLD);
                                storeItemDesc.setGravity(Gravity.CENTER_HORIZONTAL);
                                storeItemDesc.setText(item.getDesc());

                                storeItemDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                storeItemDesc.setSingleLine(true);
                                storeItemDesc.setPadding(0, margin_carousel, 0, margin_carousel);

                                cardImage = new ImageView(activity);
                                cardImage.setId(0);
                                cardImage.setScaleType(ImageView.ScaleType.FIT_XY);

                                cardImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        Log.e("TAG", "View id : " + v.getId());
                                    }
                                });
                                // Picasso loads the small artwork into the card later, showing the
                                // placeholder until it arrives.
                                com.squareup.picasso.Picasso.with(activity).load(item.getArtsm()).placeholder(R.drawable.preloadimage).into(cardImage);

                                // cardParams gives every card the same square size computed in
                                // createView.
                                cardImage.setLayoutParams(cardParams);

                                frameLayout.addView(cardImage);
                                frameLayout.addView(storeItemDesc);
                                layout.addView(view);
                                rowLayout.addView(layout);

                                layout.setOnClickListener(new android.view.View.OnClickListener() {
                                    public void onClick(View v) {
                                        android.support.v4.app.FragmentTransaction transaction = activity
                                                .getSupportFragmentManager().beginTransaction();
                                        // cType "A" opens a StoreFragment for the category; any
                                        // other value opens the item in AlbumOnlineFragment.
                                        if (item.getcType().equals("A")) {
                                            StoreFragment fragment = new StoreFragment();
                                            fragment.setCategory(item);
                                            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                                    R.anim.slide_enter, R.anim.slide_exit);
                                            transaction.replace(R.id.container, fragment);
                                            transaction.addToBackStack("pstack");
                                            transaction.commit();
                                        } else {
                                            AlbumOnlineFragment fragment = new AlbumOnlineFragment();
                                            fragment.selectStoreItem(item);
                                            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                                    R.anim.slide_enter, R.anim.slide_exit);
                                            transaction.replace(R.id.container, fragment);
                                            transaction.addToBackStack("pstack");
                                            transaction.commit();
                                        }
                                    }
                                });

                            }
                        }

                        if (((store.getItem().size()) - 1) % 2 == 1) {
                            rowLayout = new LinearLayout(activity);
                            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                            rowLayout.setGravity(Gravity.CENTER);
                            RelativeLayout layout = new RelativeLayout(activity);
                            layout.setId(0);
                            layout.setGravity(15);
                            layout.setPadding(0, dp, dp, 0);
                            View view = LayoutInflater.from(activity).inflate(R.layout.store_card,
                                    null);
                            LinearLayout frameLayout = (LinearLayout)view.findViewById(R.id.store_card_ll);
                            View cardImage = new View(activity);
                            cardImage.setLayoutParams(cardParams);
                            view.setVisibility(View.INVISIBLE);
                            frameLayout.addView(cardImage);
                            layout.addView(view);
                            rowLayout.addView(layout);
                        }

                        // Hides the loading view and shows the grid once it is built.
                        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);

                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new content is laid out;
                            // before layout the content has no height yet and ScrollView would
                            // clamp the offsets.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(scrollX, scrollY);
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    // An exception stops this render partway and is printed; views already added
                    // stay.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the listing off the main thread; the store field is replaced by the response whether
     * or not it is drawn.
     */
    class StoreLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d("TAG", "Loading Store");
                Pair<String, StoreRS> result = null;
                TypedItem storeRequest = new TypedItem();
                // The request carries the "UID" preference, null when unset, and the version
                // "1.2".
                storeRequest.setUuid(prefs.getString("UID", null));
                storeRequest.setVersion("1.2");
                ApiClient<StoreRS, TypedItem> apiClient = new ApiClient<StoreRS, TypedItem>(StoreRS.class);
                result = apiClient.post(activity, "https://music-store.example/pds/api/store", storeRequest);
                store = result.second;
                String updatedStoreJson = result.first;

                // A null JSON string leaves the page as it is.
                if (updatedStoreJson != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // If the JSON is the same as the cache, nothing happens and the cached render
                    // stands. Different JSON with items is cached and drawn. Different JSON with
                    // an empty or null item list is neither cached nor drawn.
                    String storeJson = prefs.getString("CONF_STORE_CACHE", null);

                    //Display new file if it doesn't matches the older cached file
                    if (storeJson != null && storeJson.equals(updatedStoreJson)) {
                        Log.d("StoreActivity", "No changes in store listing");
                    } else if (store.getItem() != null && store.getItem().size() > 0) {
                        prefs.edit().putString("CONF_STORE_CACHE", updatedStoreJson).apply();
                        renderContent();
                    }
                }

            } catch (Exception e) {
                // Any failure, including a null result, logs the message and shows the error
                // snackbar.
                Log.i("Exception:", e.getMessage() + "");
                // On the main thread, so the page is in the pager when the snackbar looks for its parent.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showConnectError();
                    }
                });
            }
            return null;
        }
    }


    private void showConnectError() {
        // ApiClient.ready gates the snackbar and is cleared here, so further failures show nothing
        // while it stays false.
        if (ApiClient.ready) {
            ApiClient.ready = false;
            try {
                if (rootView != null) {
                    // Snackbar.make throws when it finds no suitable parent above rootView; the
                    // catch below then drops the message.
                    Snackbar snackbar = Snackbar.make(rootView, R.string.store_connect_error, Snackbar.LENGTH_LONG);

                    snackbar.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(rootView.getContext(), R.color.blue));
                    snackbar.setActionTextColor(Color.WHITE);

                    // The action saves "my_song" so StoreTabFragment opens on My Songs next time,
                    // and posts ShowMySongsEvent, which switches its pager to page 0.
                    snackbar.setAction(R.string.store_goto_mysongs, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("NavigationActivity.name", "my_song");
                            editor.apply();

                            EventBus.getDefault().post(new ShowMySongsEvent());
                        }
                    });
                    snackbar.show();

                }

            } catch (RuntimeException e) {

            }
        }
    }

    /**
     * Each StoreReloadEvent starts another fetch, which redraws only when the listing changed and
     * has items.
     */
    @Subscribe
    public void onEvent(StoreReloadEvent event) {
        new StoreLoadTask().execute();
    }

    /**
     * One image slide per AlbumItem; tapping a slide opens that album in AlbumOnlineFragment.
     */
    final class CarouselAdapter extends android.support.v4.view.PagerAdapter {
        List<AlbumItem> items;

        public CarouselAdapter(List<AlbumItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createSlide(position);
            container.addView(view);
            return view;
        }

        /**
         * position is final so the click listener opens the album at the slide's own index.
         */
        private View createSlide(final int position) {
            ImageView image = new ImageView(activity);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    AlbumOnlineFragment fragment = new AlbumOnlineFragment();
                    fragment.selectAlbumItem(items.get(position));
                    android.support.v4.app.FragmentTransaction transaction = activity
                            .getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                            R.anim.slide_enter, R.anim.slide_exit);
                    transaction.replace(R.id.container, fragment);
                    transaction.addToBackStack("pstack");
                    transaction.commit();

                }

            });

            AlbumItem item = items.get(position);
            // Picasso fills the slide from the item's artwork later; no placeholder is set.
            com.squareup.picasso.Picasso.with(activity).load(item.getArtS()).into(image);
            return image;
        }

         @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each slide view is its own key, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
