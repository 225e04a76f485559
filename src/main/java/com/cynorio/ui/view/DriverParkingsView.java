package com.cynorio.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical list of the parkings the driver stands on. It lays out every row of its adapter (no
 * scrolling of its own, so it can sit in a list header or a scroll view) and rebuilds the rows
 * whenever the adapter reports a change. A tap on a row reports the row's item id.
 */
public class DriverParkingsView extends LinearLayout {

    /**
     * Receives the adapter item id of the tapped parking row.
     */
    public interface OnParkingClickListener {
        void onParkingClick(long id);
    }

    private ListAdapter mAdapter;
    private OnParkingClickListener mClickListener;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public DriverParkingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DriverParkingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public DriverParkingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Replaces the adapter; the rows are built at once and again on every change it reports.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter is released first so its changes no longer rebuild this view. A null
            // adapter leaves no rows.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        populate();
    }

    public void setClickListener(OnParkingClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Rebuilds the rows from the adapter. Existing row views are handed back to the adapter for
     * reuse; rows beyond the adapter's count are removed.
     */
    private void populate() {
        final int count = mAdapter != null ? mAdapter.getCount() : 0;

        for (int i = 0; i < count; i++) {
            final View oldRow = i < getChildCount() ? getChildAt(i) : null;
            // The existing row is offered for reuse. If the adapter returns another view, that
            // view replaces the old one at the same index.
            final View row = mAdapter.getView(i, oldRow, this);
            if (row != oldRow) {
                if (oldRow != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
            final int position = i;
            // A new listener is set on every rebuild, so its position always matches the row's
            // current index.
            row.setOnClickListener(new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    // The item id is read at tap time. The count check drops a tap on a row the
                    // adapter no longer has before the next rebuild.
                    if (mClickListener != null && mAdapter != null && position < mAdapter.getCount()) {
                        mClickListener.onParkingClick(mAdapter.getItemId(position));
                    }
                }
            });
        }

        if (getChildCount() > count) {
            // For example, with 5 rows and a count of 3, rows 0 to 2 are reused and removeViews(3,
            // 2) drops the last two.
            removeViews(count, getChildCount() - count);
        }
    }
}
