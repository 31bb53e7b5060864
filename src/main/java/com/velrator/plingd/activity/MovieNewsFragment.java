/*
 * Shows a vertically paged feed of news items fetched page by page from a remote JSON endpoint,
 * with one extra loading page at the end while more pages may exist. onCreateView starts the first
 * fetch and may add a single item passed in the arguments. NewsLoadTask posts the request off the
 * main thread and hands the parsed list to the adapter on the main thread. Building the loading
 * page starts the next fetch, and the shared loading flag and pageNo keep one fetch in flight at a
 * time. Each item page wires its buttons by content type to video playback, an album screen or a
 * share chooser.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.api.model.BaseRequest;
import com.velrator.plingd.model.News;
import com.velrator.plingd.model.NewsListRS;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.extras.VerticalViewPager;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;

import java.util.ArrayList;
import java.util.List;

/**
 * The nested task and adapter read and write pageNo, loading, adapter, viewPager and rootView
 * directly; only fetchNews runs off the main thread.
 */
public class MovieNewsFragment extends BaseFragment {

    /**
     * Null until the first page or an argument item arrives, so the pager has no adapter before
     * then.
     */
    private NewsPagerAdapter adapter;
    private VerticalViewPager viewPager;

    /**
     * Number of the next page to request; it rises only when a delivered page holds at least one
     * item, so a failed fetch is retried with the same number.
     */
    private int pageNo = 1;
    // True while a page is being fetched; the loading page then starts no fetch of its own.
    private boolean loading;
    /**
     * Read in onCreateView before any fetch starts; fetchNews sends its UID value, or null when
     * that key is absent.
     */
    SharedPreferences prefs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Inflate the layout for this fragment
        if (rootView == null) {
            // When rootView is already set, the layout is not inflated again and the first fetch
            // is not repeated.
            rootView = inflater.inflate(R.layout.movie_news, container, false);
            viewPager = (VerticalViewPager) rootView.findViewById(R.id.vertical_viewpager_news);
            // Set before execute, so a loading page built before the response arrives does not
            // start a second request for page 1.
            loading = true;
            new NewsLoadTask().execute(pageNo);
        }

        // A news item passed as JSON under LINK_OBJECT is added to the pager once, on the first
        // onCreateView; a view built again after Back already holds it in its adapter.
        News news = null;
        Bundle b = this.getArguments();
        if(b != null && adapter == null) {
            String newsJson = b.getString("LINK_OBJECT");
            if(newsJson != null){
                Gson gson = new GsonBuilder().create();
                news = gson.fromJson(newsJson, News.class);
            }
        }

        if(news != null){
            // The argument item may come before the first page; the adapter then holds this item
            // plus the loading page, and the first page is appended after it.
            if(adapter == null) {
                adapter = new NewsPagerAdapter();
                viewPager.setAdapter(adapter);
            }
            adapter.addItem(news);
            // One item plus the loading page gives a count of 2, so the pager jumps only when
            // earlier items exist; count minus 1 is the loading page while hasMore is true.
            if(adapter.getCount() > 2){
                viewPager.setCurrentItem(adapter.getCount() -1, true);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_film_news);

        // Runs on every resume, so the floater is attached again each time the fragment returns to
        // view.
        MusicFloater.attachFloater(getActivity(), (RelativeLayout)rootView.findViewById(R.id.movie_container), getFragmentManager(), rootView.findViewById(R.id.vertical_viewpager_news));
    }



    /**
     * Fetches one page; the Integer argument is the page number. Callers set loading to true
     * before execute, and deliverNews clears it.
     */
    final class NewsLoadTask extends AsyncTask<Integer, Void, NewsListRS> {

        @Override
        protected NewsListRS doInBackground(Integer... params) {
            return fetchNews(params);
        }

        @Override
        protected void onPostExecute(NewsListRS newsListRS) {
            deliverNews(newsListRS);
        }

        /**
         * Serialises a BaseRequest to JSON, posts it and parses the reply into NewsListRS. Any
         * exception, from the network call or from Gson, is printed and turned into a null result.
         */
        protected NewsListRS fetchNews(Integer... params) {

            Gson gson = new GsonBuilder().create();

            BaseRequest request = new BaseRequest();
            request.setUuid(prefs.getString("UID", null));
            request.setVersion("1.2");
            // params[0] is the page number, starting at 1 and raised by one for each page
            // delivered.
            request.setPageNo(params[0]);

            String requestStr = gson.toJson(request);

            try {
                String responseStr = ApiClient.postForString(getContext(), "https://songs.example/pds/api/news", requestStr);
                return gson.fromJson(responseStr, NewsListRS.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread: a non-empty list moves pageNo on and is appended, while an
         * empty list ends the feed so the loading page goes away.
         */
        protected void deliverNews(NewsListRS newsListRS) {
            super.onPostExecute(newsListRS);
            // Cleared before the checks, so every outcome, a null response included, lets the next
            // built loading page start a fetch.
            loading = false;
            // A null response, from a failed request or parse, changes nothing, so the loading
            // page stays as it is and asks for the same page again when it is built again.
            if (newsListRS != null) {
                if(newsListRS.getNewsList() != null && newsListRS.getNewsList().size() > 0){
                    pageNo++;
                    // The first page creates and attaches the adapter here unless an argument item
                    // already did.
                    if (adapter == null) {
                        adapter = new NewsPagerAdapter();
                        viewPager.setAdapter(adapter);
                    }
                    adapter.addItems(newsListRS.getNewsList());
                }else{
                    // If no adapter exists yet, an empty first page leaves the pager with no
                    // adapter and nothing to show.
                    if(adapter != null) {
                        adapter.setHasMore(false);
                    }
                }
            }
        }
    }

    /**
     * Holds the news list and adds a trailing loading page while hasMore is true. getItemPosition
     * is not overridden, so PagerAdapter treats pages that are already built as unchanged after
     * notifyDataSetChanged; that is why new items are drawn into the existing loading page's view.
     */
    private class NewsPagerAdapter extends PagerAdapter {

        /**
         * Starts true and is only ever set to false, once an empty page arrives.
         */
        boolean hasMore = true;
        /**
         * Null until the first addItems or addItem call; addItems keeps the response list itself
         * as the backing list.
         */
        List<News> items;

        public NewsPagerAdapter() {
            super();
        }

        public void addItems(List<News> items){
            if(this.items == null){
                this.items = items;
            }else {
                // While hasMore is true this is the loading page's index, which becomes the first
                // new item. Example: with 10 items the count is 11, so position is 10, and
                // items.get(10) is the first item of the new page.
                int position = getCount() -1;
                this.items.addAll(items);

                View newItemView = createItemView(position);

                // findViewById returns the first view with this id, the loading page if the pager
                // has built it; if not, nothing is drawn here and instantiateItem later builds
                // that page as usual.
                RelativeLayout pageProgress = (RelativeLayout) rootView.findViewById(R.id.movieprogress);
                if (pageProgress != null) {
                    // Clearing the id stops later lookups from finding this filled page instead of
                    // the next loading page.
                    pageProgress.setId(View.NO_ID);
                    pageProgress.findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
                    // The item view is laid over the hidden progress bar inside the old loading
                    // page's layout.
                    pageProgress.addView(newItemView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            notifyDataSetChanged();
        }

        public void addItem(News item){
            if(this.items == null){
                this.items  = new ArrayList<>();
                this.items.add(item);
            }else {
                // The new item's index; while more pages are expected it is the loading page's
                // index, as in addItems, and that page's view is filled in place.
                int position = this.items.size();
                this.items.add(item);
                View newItemView = createItemView(position);
                RelativeLayout pageProgress = (RelativeLayout)rootView.findViewById(R.id.movieprogress);
                if (pageProgress != null) {
                    pageProgress.setId(View.NO_ID);
                    pageProgress.findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
                    pageProgress.addView(newItemView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Called with false when a page comes back empty; the count then drops by one, which
         * removes the loading page.
         */
        public void setHasMore(boolean hasMore){
            this.hasMore = hasMore;
            notifyDataSetChanged();
            if(!hasMore){
                // If the pager stood on the removed loading page, it moves back to the last real
                // item. Example: with 10 items and current item 10, the count is now 10, so it
                // moves to 9.
                if(viewPager.getCurrentItem() > getCount() -1){
                    viewPager.setCurrentItem(getCount() -1, true);
                }
                // Hides the spinner on a loading page that is still built.
                RelativeLayout pageProgress = (RelativeLayout)rootView.findViewById(R.id.movieprogress);
                if(pageProgress != null) {
                    pageProgress.findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getCount() {
            // Example: 10 items give 11 pages while hasMore is true and 10 after; with no list the
            // count is 0 either way.
            return hasMore ? (items != null ? items.size() + 1 : 0) : (items != null ? items.size() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View newItemView = null;
            // Only the loading page reaches this branch; building it starts the fetch for the next
            // page unless one is running, so building it again asks for no other page.
            if(position >= items.size()){
                if(hasMore) {
                    if (!loading) {
                        loading = true;
                        // pageNo is read now, the number after the last delivered non-empty page.
                        new NewsLoadTask().execute(pageNo);
                    }
                    newItemView = getActivity().getLayoutInflater().inflate(R.layout.movie_news_progress, null);
                    container.addView(newItemView);
                }
            }else {
                newItemView = createItemView(position);
                container.addView(newItemView);
            }
            return newItemView;
        }

        /**
         * Builds one item page from items.get(position): content types 1 and 3 open a video, type
         * 2 opens an album, and other types only offer sharing. The click handlers capture this
         * news item, so each page acts on the item it was built for.
         */
        private View createItemView(int position){

            final News news = items.get(position);

            View itemView = getActivity().getLayoutInflater().inflate(R.layout.movie_news_viewpager, null);
            if(items == null){
                RelativeLayout noNews = (RelativeLayout) itemView.findViewById(R.id.no_news);
                noNews.setVisibility(View.VISIBLE);
            }
            ((TextView)itemView.findViewById(R.id.title_news)).setText(news.getTitle());
            ((TextView)itemView.findViewById(R.id.content_news)).setText(news.getContent());

            ImageView play = (ImageView)itemView.findViewById(R.id.view_trailer);
            ImageView image = (ImageView)itemView.findViewById(R.id.image_news);
            FloatingActionButton share = (FloatingActionButton) itemView.findViewById(R.id.movie_share);
            FloatingActionButton song = (FloatingActionButton) itemView.findViewById(R.id.movie_song);
            FloatingActionButton trailer = (FloatingActionButton) itemView.findViewById(R.id.movie_trailer);

            // Integer.valueOf(...).equals is false for a null content type, which then falls
            // through to the last branch.
            if (Integer.valueOf(1).equals(news.getContentType())) {
                play.setVisibility(View.VISIBLE);
                trailer.setVisibility(View.VISIBLE);
                final String videoId = news.getUrlValue();

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Records an NWVT audit with the news id and video id before opening the
                        // player; the trailer button below does the same.
                        Audit a = new Audit();
                        a.type = "NWVT";
                        a.value1 = String.valueOf(news.getId());
                        a.value2 = videoId;
                        MediaLibrary.saveAudit(a);

                        Intent intent = new Intent(getActivity().getApplicationContext(), Youtube.class);
                        intent.putExtra("VIDEO_ID", videoId);
                        getActivity().startActivity(intent);
                    }
                });

                trailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Audit a = new Audit();
                        a.type = "NWVT";
                        a.value1 = String.valueOf(news.getId());
                        a.value2 = videoId;
                        MediaLibrary.saveAudit(a);

                        Intent intent = new Intent(getActivity().getApplicationContext(), Youtube.class);
                        intent.putExtra("VIDEO_ID", videoId);
                        getActivity().startActivity(intent);
                    }
                });

                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType(getString(R.string.contenttype_text_plain));
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                        // The shared text is the title followed directly by a fixed message and a
                        // link ending in the news id.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + "View news on Plingd Music. http://songs.example/share/nw" + news.getId());
                        startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                    }
                });

            } else if (Integer.valueOf(2).equals(news.getContentType())) {
                song.setVisibility(View.VISIBLE);
                song.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The album is looked up from the news URL value when the button is
                        // tapped, not when the page is built.
                        AlbumItem album = MediaLibrary.newAlbumById(news.getUrlValue());
                        AlbumOnlineFragment frag = new AlbumOnlineFragment();
                        frag.selectAlbumItem(album);

                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Replace whatever is in the fragment_container view with this fragment,
                        // and add the transaction to the back stack
                        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit);
                        transaction.replace(R.id.container, frag);
                        transaction.addToBackStack("pstack");
                        transaction.commit();
                    }
                });
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlbumItem album = MediaLibrary.newAlbumById(news.getUrlValue());
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType(getString(R.string.contenttype_text_plain));
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                        // Type 2 shares a link ending in the album id rather than the news id.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + ". Listen to songs on plingd music. http://songs.example/share/ab" + album.getId());
                        startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                    }
                });
            } else if (Integer.valueOf(3).equals(news.getContentType())) {

                // Same video actions as type 1, but no audit record is written.
                play.setVisibility(View.VISIBLE);
                trailer.setVisibility(View.VISIBLE);
                final String videoId = news.getUrlValue();
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), Youtube.class);
                        intent.putExtra("VIDEO_ID", videoId);
                        getActivity().startActivity(intent);
                    }
                });

                trailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), Youtube.class);
                        intent.putExtra("VIDEO_ID", videoId);
                        getActivity().startActivity(intent);
                    }
                });
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + "View news on Plingd Music. http://songs.example/share/nw" + news.getId());
                        startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                    }
                });
            } else {
                // Other types hide the play icon and leave the song and trailer buttons as the
                // layout sets them.
                play.setVisibility(View.GONE);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType(getString(R.string.contenttype_text_plain));
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + "View news on Plingd Music. http://songs.example/share/nw" + news.getId());
                        startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                    }
                });
            }

            // 600x400
            int margin = (int) getActivity().getResources().getDimension(R.dimen.dp10);
            // Image height is about two thirds of the screen width minus one margin. Example: a
            // width of 1080 and a margin of 30 give 1050 × 0.666 = 699.3, cast to 699.
            double height = (AppSettings.screenWidth - margin) * 0.666;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
            image.setLayoutParams(lp);
            // Picasso loads the image from the news image URL into the view asynchronously.
            com.squareup.picasso.Picasso.with(getActivity()).load(news.getImage()).into(image);
            return itemView;
        }
    }

}
