/*
 * Hosts a three-tab pager whose pages are My Songs, the online store and playlists, and attaches
 * the music floater over it. The first tab shown comes from the "NavigationActivity.name"
 * preference. Two event-bus events act on the pages: one refreshes the kept My Songs helper, the
 * other switches to the My Songs tab. The store page's scroll offsets are saved on pause and
 * handed to every new StoreView built for the Online tab.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.velrator.plingd.R;
import com.velrator.plingd.event.MySongsRefreshEvent;
import com.velrator.plingd.event.ShowMySongsEvent;
import com.velrator.plingd.event.ResponseResult;
import com.velrator.plingd.util.MusicFloater;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StoreTabFragment extends BaseFragment {

    /**
     * Set in onCreateView and read in onViewCreated, which the framework calls after onCreateView
     * returns.
     */
    SharedPreferences prefs;
    private ViewPager pager;
    private StorePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private boolean loaded = false;
    int scrollX = 0;
    /**
     * Scroll offsets of the store page's ScrollView, saved in onPause and passed to each new
     * StoreView; -1 is the value before any pause.
     */
    int scrollY = -1;
    MySongsAlbumHelper mySongsView = null;

    /**
     * Clearing rootView makes the next onCreateView inflate a fresh layout, and a null pager turns
     * ShowMySongsEvent into a no-op while no view exists; mySongsView is kept.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        pager = null;
        pagerAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);

        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.store_tab, container, false);

        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.storetabparent);
        View pagerView = rootView.findViewById(R.id.pager);

        MusicFloater.attachFloater(getActivity(), rl, getFragmentManager(), pagerView);

        // The sticky ResponseResult is handled once and then removed, so a later view creation
        // does not handle it again; when none is posted, getStickyEvent gives null and that null
        // is passed on.
        ResponseResult result = EventBus.getDefault().getStickyEvent(ResponseResult.class);
        onEvent(result);
        EventBus.getDefault().removeStickyEvent(ResponseResult.class);
        return rootView;
    }

    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_navigation);
    }

    public void onPause() {
        super.onPause();
        // The ScrollView lives on the Online page, so it is found only while that page is built;
        // otherwise the last saved offsets stay.
        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scroll_store);
        if (sv != null) {
            scrollX = sv.getScrollX();
            scrollY = sv.getScrollY();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        pagerAdapter = new StorePagerAdapter();

        // ViewPager treats a limit below 1 as 1, so the pages next to the current one are still
        // built.
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);

        // With the default "store" the pager opens on Online (1); "my_song" gives 0 and "playlist"
        // gives 2, and any other value leaves the pager on its first item.
        if (prefs.getString("NavigationActivity.name", "store").equals("my_song")) {
            pager.setCurrentItem(0);
        } else if (prefs.getString("NavigationActivity.name", "store").equals("store")) {
            pager.setCurrentItem(1);
        } else if (prefs.getString("NavigationActivity.name", "store").equals("playlist")) {
            pager.setCurrentItem(2);
        }
        tabLayout.setupWithViewPager(pager);
    }

    @Subscribe
    public void onEvent(MySongsRefreshEvent event) {

        // With @Subscribe's default mode the handler runs on the posting thread, so the refresh is
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mySongsView != null) {
                    mySongsView.refreshList();
                }
            }
        });
    }

    @Subscribe
    public void onEvent(ShowMySongsEvent event) {
        if (pager != null)
            pager.setCurrentItem(0);
    }

    /**
     * Builds each page view when the pager asks for it and removes it when dropped; only the My
     * Songs helper outlives its page.
     */
    class StorePagerAdapter extends android.support.v4.view.PagerAdapter {

        /**
         * The order must match the positions in createPage, and getCount() must stay equal to this
         * array's length.
         */
        private String[] titles = new String[]{"My Songs", "Online", "Playlists"};

        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {

            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View page = createPage(position);
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        private View createPage(int position) {

            switch (position) {
                case 0: {
                    // The My Songs helper is built once and reused whenever its page is rebuilt.
                    // This keeps refreshList() reaching the instance on screen.
                    if (mySongsView == null) {
                        mySongsView = new MySongsAlbumHelper(getActivity());
                    }
                    return mySongsView.createView();
                }
                case 1: {
                    // Each time the Online page is built it gets a new StoreView seeded with the
                    // offsets saved in onPause.
                    return new StoreView(getActivity(), scrollX, scrollY).createView();
                }
                case 2: {
                    return new PlaylistsView(getActivity()).buildView();
                }
            }
            // Positions outside 0 to 2 fall back to the My Songs page.
            if (mySongsView == null) {
                mySongsView = new MySongsAlbumHelper(getActivity());
            }
            return mySongsView.createView();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing a StoreView page detaches it from the window, which cancels its carousel
            // timer.
            container.removeView((View) object);
        }
    }
}
