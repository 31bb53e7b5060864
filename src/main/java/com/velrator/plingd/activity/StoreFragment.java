/*
 * Shows one store category as a paged list and loads further pages from the category API as the
 * user scrolls. setCategory must be called before the first page loads, because StorePageTask
 * builds each request from category. Each page request runs on an AsyncTask that passes the parsed
 * page to showPage, which updates the list on the UI thread; an exception leads to showError,
 * whose tap handlers start again from page 1 through retryLoading. pageNo is shared by the scroll
 * listeners and retryLoading.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.extras.adapters.StoreGridAdapter;
import com.velrator.plingd.model.ArtistRS;
import com.velrator.plingd.model.CatRequest;
import com.velrator.plingd.model.StoreItem;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;
import com.velrator.plingd.extras.mail.EmailComposer;
import com.paging.listview.PagingListView;

public class StoreFragment extends BaseFragment {

    int screenWidth;
    int screenHeight;
    /**
     * Last page number requested; the scroll listeners advance it before each request and
     * retryLoading resets it to 1.
     */
    Integer pageNo = 1;
    View rootView2;
    View footerView;
    StoreItem category;
    SharedPreferences prefs;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, so the adapter, listener and pageNo are not reset and
        // the audit entry is not recorded again.
        if (rootView2 != null) {
            return rootView2;
        }

        rootView2 = inflater.inflate(R.layout.store_new, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        EmailComposer.with(getActivity())
                .setRecipient("dev@mail.example")
                .build();

        footerView =  inflater.inflate(R.layout.base_list_item_loading_footer, null, false);

        MediaLibrary.measureScreenSize(getActivity());
        screenWidth = AppSettings.screenWidth;
        screenHeight = AppSettings.screenHeight;

        // The listener increments before each request, so the first page requested is 1
        pageNo = 0;

        if(category != null)
        {
            // Record an audit entry for the opened category
            Audit audit = new Audit();
            audit.type = "CATV";
            audit.value1 = String.valueOf(category.getCid());
            MediaLibrary.saveAudit(audit);
        }

        final PagingListView pagingListView = (PagingListView) rootView2.findViewById(R.id.storelistview);
        pagingListView.setAdapter(new StoreGridAdapter(getActivity()));
        // Each time the list asks for more items, the next page number is requested, and the
        // result comes back through showPage.
        pagingListView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                pageNo = pageNo + 1;
                new StorePageTask().execute(pageNo);
            }
        });

        pagingListView.setHasMoreItems(true);

        return rootView2;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The floater is attached on every resume, using views from the cached rootView2.
        RelativeLayout rLayout = (RelativeLayout) rootView2.findViewById(R.id.storeContainer);
        View listView = rootView2.findViewById(R.id.storelistview);

        MusicFloater.attachFloater(getActivity(), rLayout, getFragmentManager(), listView);
    }

    public void setCategory(StoreItem category) {
        this.category = category;
    }

    final class StorePageTask extends AsyncTask<Integer, Void, Void> {
        protected Void doInBackground(Integer... params) {

            try {
                Log.d("TAG", "Making Request Page No : " + params[0]);

                Gson gson = new GsonBuilder().create();
                CatRequest request = new CatRequest();
                request.setUuid(prefs.getString("UID", null));
                request.setVersion("1.2");
                // With no category set this throws, and the catch below turns that into the error
                // view.
                request.setCid(String.valueOf(category.getCid()));
                request.setType(category.getcType());
                request.setPageNo(params[0]);
                String message = gson.toJson(request);

                String response = ApiClient.postForString(getContext(), "https://music-service.example/pds/api/cat", message);

                // A null response ends the task without calling showPage or showError, so the
                // loading indicator stays as it was.
                if (response != null) {
                    ArtistRS artistRS = gson.fromJson(response, ArtistRS.class);
                    showPage(artistRS);
                }
            } catch (Exception e) {
                Log.i("Exception:", "" + e.getMessage());
                showError();
            }
            return null;
        }
    }

    /**
     * Posts its view updates to the UI thread because StorePageTask calls it from doInBackground.
     */
    private synchronized void showPage(final ArtistRS response) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                rootView2.findViewById(R.id.loading).setVisibility(View.GONE);
                rootView2.findViewById(R.id.storelistview).setVisibility(View.VISIBLE);
                PagingListView pagingListView = (PagingListView) rootView2.findViewById(R.id.storelistview);
                // A non-empty album list is appended and paging continues; an empty or missing
                // list reports that no more items are coming, which stops further loads.
                if (response.getAlbums() != null && response.getAlbums().size() != 0) {
                    pagingListView.onFinishLoading(true, response.getAlbums());
                } else {
                    pagingListView.onFinishLoading(false, null);
                }
            }
        });
    }

    /**
     * Replaces the list with an error image and text. Tapping either one hides both and restarts
     * loading through retryLoading.
     */
    private void showError() {
        // getActivity returns null once the fragment is detached; the resulting exception is
        // caught and no error view is shown.
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    rootView2.findViewById(R.id.storelistview).setVisibility(View.INVISIBLE);
                    rootView2.findViewById(R.id.loading).setVisibility(View.GONE);
                    rootView2.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                    rootView2.findViewById(R.id.errortext).setVisibility(View.VISIBLE);

                    rootView2.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootView2.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView2.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                            retryLoading();
                        }
                    });

                    rootView2.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootView2.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView2.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                            retryLoading();
                        }
                    });
                }
            });
        } catch (Exception e) {

        }
    }

    private void retryLoading(){
        // Page 1 is requested here directly rather than through the listener, so later scroll
        // loads continue from page 2.
        pageNo = 1;
        new StorePageTask().execute(pageNo);

        // The page 1 result still lands in the new adapter, because showPage posts its update to
        // the UI thread, which runs it only after this click handler returns.
        final PagingListView pagingListView = (PagingListView) rootView2.findViewById(R.id.storelistview);
        pagingListView.setAdapter(new StoreGridAdapter(getActivity()));
        pagingListView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                pageNo = pageNo + 1;
                new StorePageTask().execute(pageNo);
            }
        });

        pagingListView.setHasMoreItems(true);
    }
}
