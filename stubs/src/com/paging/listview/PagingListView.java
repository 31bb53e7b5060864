// Stand-in for the paging list view library (com.paging.listview.PagingListView): a ListView that
// asks its Pagingable for more items whenever its end is in view while it has more items (an
// empty list included, which loads the first page), one request at a time; onFinishLoading ends
// the request and adds the loaded items to the PagingBaseAdapter.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable pagingable;
    private boolean hasMoreItems;
    private boolean loading;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            loadMoreIfAtEnd(getFirstVisiblePosition(), getChildCount(), getCount());
        }
    };

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                loadMoreIfAtEnd(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public void setPagingableListener(Pagingable pagingable) {
        this.pagingable = pagingable;
        checkEndLater();
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        checkEndLater();
    }

    /**
     * Ends the running request; items (may be null) go to the adapter. The next request comes
     * from the scroll check once the list is laid out again with them, so a page that adds
     * nothing asks for no more by itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        loading = false;
        this.hasMoreItems = hasMoreItems;
        if (newItems != null) {
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof PagingBaseAdapter) {
                ((PagingBaseAdapter) adapter).addMoreItems((List) newItems);
            }
        }
    }

    /** Also for a list that is not laid out yet (a hidden one): runs once it is attached. */
    private void checkEndLater() {
        removeCallbacks(endCheck);
        post(endCheck);
    }

    private void loadMoreIfAtEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (pagingable != null && hasMoreItems && !loading
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            pagingable.onLoadMoreItems();
        }
    }
}
