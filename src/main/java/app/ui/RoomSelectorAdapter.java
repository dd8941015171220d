/*
 * Feeds a scroll selector with temperature rows. setRange fills the value list, and getCount and
 * getItem wrap that list with one blank row at each end. getView sizes every row to a third of the
 * parent, so three rows fill the selector. getPositionForValue turns a wanted temperature back
 * into a list position. Changing the range or the colour calls notifyDataSetChanged, which makes
 * the list redraw.
 */
package app.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Temperature values for a {@link com.obronex.cumulus.view.ScrollSelectorView}: min..max in steps
 * of 0.5 degrees, with one blank row before and after them so that the first and last value can
 * reach the middle of the selector. Each row is a third of the selector's height. Value rows hold
 * a {@link Double}; the blank rows hold null.
 */
public class RoomSelectorAdapter extends BaseAdapter {
    /**
     * Both range ends are rounded by dividing by this step. Each value is rebuilt as an integer
     * index times the step, so no rounding error builds up from adding 0.5 over and over.
     */
    private static final double STEP = 0.5;

    private final List<Double> values = new ArrayList<Double>();
    private int textColorResId = R.color.selector_text;

    /**
     * Sets the colour resource the values are drawn in.
     */
    public void setTextColorResId(int textColorResId) {
        this.textColorResId = textColorResId;
        notifyDataSetChanged();
    }

    /**
     * Lists the values from min to max, both rounded to the nearest step. A max below min lists
     * min alone.
     */
    public void setRange(double min, double max) {
        values.clear();
        // Example: min 17.3 gives 34.6, which rounds to 35, so the list starts at 17.5. Max 20.2
        // gives 40.4, which rounds to 40, so the list ends at 20.0: six values from 17.5 to 20.0.
        long first = Math.round(min / STEP);
        long last = Math.max(first, Math.round(max / STEP));
        for (long i = first; i <= last; i++) {
            values.add(i * STEP);
        }
        notifyDataSetChanged();
    }

    /**
     * The position to give to setSelection so that the value nearest to the given one sits in the
     * middle row: the row above it, which is the value's index in the list of values.
     */
    public int getPositionForValue(double value) {
        // Linear scan for the smallest distance. The strict comparison keeps the earlier index on
        // a tie, so 18.25 between 18.0 and 18.5 picks 18.0. An empty list returns 0.
        int best = 0;
        for (int i = 1; i < values.size(); i++) {
            if (Math.abs(values.get(i) - value) < Math.abs(values.get(best) - value)) {
                best = i;
            }
        }
        return best;
    }

    @Override
    public int getCount() {
        // Two more rows than values, for the blank rows. An empty range still reports 2.
        return values.size() + 2;
    }

    @Override
    public Double getItem(int position) {
        // Position 0 and position size + 1 are the blank rows. Any position in between maps to
        // index position - 1.
        if (position < 1 || position > values.size()) {
            return null;
        }
        return values.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Blank rows hold null, so they are disabled and cannot be clicked or selected.
        return getItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView. Otherwise a new one is built.
        TextView row = convertView instanceof TextView ? (TextView) convertView
                : new TextView(parent.getContext());
        // Before the selector has a size the row wraps its text; afterwards it is a third of it.
        int height = parent.getHeight() / 3;
        int rowHeight = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        } else if (params.height != rowHeight) {
            // Keep the list's own params (their forceAdd flag makes a measured row attach properly).
            params.height = rowHeight;
            row.setLayoutParams(params);
        }
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                parent.getResources().getDimension(R.dimen.selector_text_size));
        // The colour is looked up from the current resource id on every bind, so a change from
        // setTextColorResId shows on the next redraw.
        row.setTextColor(parent.getResources().getColor(textColorResId));

        Double value = getItem(position);
        if (value != null) {
            TextFormatter.setTemperature(row, value);
        } else {
            // Cleared explicitly so that a recycled value row does not keep its old temperature
            // when it is reused as a blank row.
            row.setText("");
        }
        return row;
    }
}
