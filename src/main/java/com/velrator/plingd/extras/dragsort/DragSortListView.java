/*
 * Turns the list's touch stream into reorder and remove calls on a DragSortAdapter. The fields
 * dragFrom and swipeView hold the current mode, and both are cleared on each ACTION_DOWN and again
 * when the gesture ends. The GestureDetector sees every event first, so a long press can switch a
 * gesture into drag mode partway through. A long press is ignored while a swipe is in progress,
 * and a swipe is only detected while no row is being dragged. Any other gesture goes to the
 * ListView unchanged.
 */
package com.velrator.plingd.extras.dragsort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a DragSortAdapter: a long press on a row picks it up and lifting the finger
 * over another row moves it there (adapter.moveItem(from, to)); swiping a row sideways by a third
 * of the width removes it (adapter.removeItem(position)).
 */
public class DragSortListView extends ListView {
    private final GestureDetector longPress;
    private final int touchSlop;
    private int dragFrom = INVALID_POSITION;
    private int swipePosition = INVALID_POSITION;
    private View swipeView;
    private float downX, downY;
    private boolean rowsCancelled;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPress = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press is ignored while a swipe is running, or when the adapter is not a
                // DragSortAdapter.
                if (swipeView != null || getDragSortAdapter() == null) return;
                dragFrom = pointToPosition((int) e.getX(), (int) e.getY());
                View row = childAt(dragFrom);
                if (row != null) row.setAlpha(0.5f);
            }
        });
    }

    private DragSortAdapter getDragSortAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DragSortAdapter ? (DragSortAdapter) adapter : null;
    }

    private View childAt(int position) {
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one; a row that is off screen gives null.
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    /** Every touch passes here once; while a row is dragged or swiped the rows get a cancel instead. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        longPress.onTouchEvent(ev);
        int action = ev.getActionMasked();
        DragSortAdapter adapter = getDragSortAdapter();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragFrom = INVALID_POSITION;
            swipeView = null;
            rowsCancelled = false;
        } else if (action == MotionEvent.ACTION_MOVE && dragFrom == INVALID_POSITION && swipeView == null && adapter != null) {
            float dx = ev.getX() - downX, dy = ev.getY() - downY;
            // A swipe needs horizontal travel past the touch slop and more than twice the vertical
            // travel: with a slop of 16, dx 30 and dy 10 start a swipe, while dx 30 and dy 20 do
            // not.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                // The row under the starting point is swiped, not the one under the current
                // finger.
                swipePosition = pointToPosition((int) downX, (int) downY);
                swipeView = childAt(swipePosition);
            }
        }
        if (dragFrom == INVALID_POSITION && swipeView == null) return super.dispatchTouchEvent(ev);
        if (!rowsCancelled) {
            // The rows get a single ACTION_CANCEL, so a pressed row drops its pressed state and
            // does not fire a click when the finger lifts.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            rowsCancelled = true;
        }
        if (action == MotionEvent.ACTION_MOVE && swipeView != null) {
            swipeView.setTranslationX(ev.getX() - downX);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (swipeView != null) {
                swipeView.setTranslationX(0);
                // On a 900-pixel-wide list, the row is removed once it has moved more than 300
                // pixels.
                if (action == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > getWidth() / 3)
                    adapter.removeItem(swipePosition);
            } else {
                View row = childAt(dragFrom);
                if (row != null) row.setAlpha(1f);
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Dropping above the list targets the first visible row; dropping below it targets
                // the last visible row, clamped to the last adapter position.
                if (to == INVALID_POSITION)
                    to = ev.getY() < 0 ? getFirstVisiblePosition() : Math.min(getLastVisiblePosition(), adapter.getCount() - 1);
                if (action == MotionEvent.ACTION_UP && to != dragFrom && to >= 0)
                    adapter.moveItem(dragFrom, to);
            }
            dragFrom = INVALID_POSITION;
            swipeView = null;
        }
        return true;
    }
}
