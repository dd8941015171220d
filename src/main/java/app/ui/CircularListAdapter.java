/*
 * Wraps another adapter so a list appears to repeat its rows without end. It reports a huge row
 * count and maps every position back onto the delegate with a modulo. The delegate's row count is
 * cached: it is read in the constructor and read again only in notifyDataSetChanged, which every
 * position mapping relies on.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CircularListAdapter extends BaseAdapter {

	/**
	 * Supplies every row, view, id and enabled state; this class only rewrites positions.
	 */
	private BaseAdapter delegate;
	/**
	 * Modulo divisor for every position lookup, so position-taking methods must not be called
	 * while it is 0, or the integer division throws ArithmeticException.
	 */
	private int delegateCount; // the count of the delegate adapter items
	
	public CircularListAdapter(BaseAdapter listAdapter) {
		if (listAdapter == null) {
			throw new IllegalArgumentException("listAdapter cannot be null.");
		}

		delegate = listAdapter;
		delegateCount = listAdapter.getCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return delegate.areAllItemsEnabled();
	}

	@Override
	public int getCount() {
		// This is large enough that scrolling never reaches the end; with no delegate items there
		// are no rows.
		return delegateCount == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// With 5 delegate rows, position 12 maps to 12 % 5 = 2, so the third row is repeated every
		// five positions.
		return delegate.getDropDownView(position % delegateCount, convertView,
				parent);
	}

	@Override
	public Object getItem(int position) {
		return delegate.getItem(position % delegateCount);
	}

	@Override
	public long getItemId(int position) {
		return delegate.getItemId(position % delegateCount);
	}

	@Override
	public int getItemViewType(int position) {
		return delegate.getItemViewType(position % delegateCount);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return delegate.getView(position % delegateCount,
                convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return delegate.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Reports emptiness from the delegate rather than from the Integer.MAX_VALUE count.
        return delegate.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return delegate.isEnabled(position % delegateCount);
    }

    @Override
    public void notifyDataSetChanged() {
    	// The cached count is re-read after the delegate is notified and before this adapter's
    	// observers are told, so the list sees positions mapped with the new size.
    	delegate.notifyDataSetChanged();
    	delegateCount = delegate.getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
    	delegate.notifyDataSetInvalidated();
        super.notifyDataSetInvalidated();
    }
}
