package com.velrator.plingd.extras.dragsort;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleCursorAdapter whose rows can be moved and removed by a DragSortListView. The cursor
 * stays as it is: the adapter keeps the list order as a list of cursor positions, so getView
 * leaves mCursor on the row shown at a position.
 */
public class DragSortAdapter extends SimpleCursorAdapter {
    private final List<Integer> order = new ArrayList<Integer>();

    public DragSortAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        resetOrder(c);
    }

    private void resetOrder(Cursor c) {
        order.clear();
        int count = c == null ? 0 : c.getCount();
        for (int i = 0; i < count; i++) order.add(i);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        resetOrder(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : order.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(order.get(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(order.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(order.get(position), convertView, parent);
    }

    /** Takes the row at from out of the list and puts it in at to. */
    public void moveItem(int from, int to) {
        order.add(to, order.remove(from));
        notifyDataSetChanged();
    }

    /** Takes the row at position out of the list. */
    public void removeItem(int position) {
        order.remove(position);
        notifyDataSetChanged();
    }
}
