/*
 * Shows a three-page tabbed screen of about, terms and privacy pages inside a ViewPager driven by
 * a tab strip. onCreateView inflates the layout, passes the parent layout and the pager view to
 * MusicFloater.attachFloater and consumes any sticky ResponseResult. onViewCreated then wires the
 * pager and the tabs, and it needs rootView to have been set by onCreateView first. The inner
 * adapter maps each tab index to a fresh page fragment and its title, and onDestroyView drops the
 * view references so they are built again on the next view creation.
 */
package com.velrator.plingd.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velrator.plingd.R;
import com.velrator.plingd.event.ResponseResult;
import com.velrator.plingd.util.MusicFloater;

import org.greenrobot.eventbus.EventBus;

public class AboutTabFragment extends BaseFragment {

    private TabLayout tabs;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references when the view is torn down; onCreateView and onViewCreated
        // assign new ones when the fragment is shown again.
        rootView = null;
        pager = null;
        pagerAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0);

        rootView = inflater.inflate(R.layout.about_tab, container, false);

        RelativeLayout parentLayout = (RelativeLayout) rootView.findViewById(R.id.abouttabparent);
        View contentView = rootView.findViewById(R.id.pager);
        MusicFloater.attachFloater(getActivity(), parentLayout, getFragmentManager(), contentView);

        // Takes the last sticky ResponseResult, or null if none was posted, and hands it to
        // onEvent; it is then removed so it is not delivered again.
        ResponseResult resp = EventBus.getDefault().getStickyEvent(ResponseResult.class);
        onEvent(resp);
        EventBus.getDefault().removeStickyEvent(ResponseResult.class);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabs = (TabLayout) rootView.findViewById(R.id.tabs);

        // The pages live in this fragment's child manager, so they go and come with its view.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs);

        pager.setAdapter(pagerAdapter);
        // ViewPager treats a limit below 1 as its default of 1, so the page on each side of the
        // current one stays created.
        pager.setOffscreenPageLimit(0);

        tabs.setupWithViewPager(pager);
    }

    class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        TabLayout tabLayout;
        private String[] titles = {"About","Terms of Usage ", "Privacy Policy"};

        public TabPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, TabLayout tabs) {
            super(fragmentManager);
            this.tabLayout = tabs;
        }

        // Fragment shown for the tab at this position
        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new AboutPageFragment();
                case 1:
                    return new TermsOfUseFragment();
                case 2:
                    return new PrivacyPolicyFragment();
            }

            return new AboutPageFragment();
        }

        // No adapter state is saved
        @Override
        public Parcelable saveState() {
            return null;
        }

        // Tab title
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        // Number of tabs
        @Override
        public int getCount() {
            return titles.length;
        }
    }

}
