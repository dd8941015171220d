// Stand-in for the ViewPager of the Android support library, which is not served in a usable form.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows one page of a {@link PagerAdapter} at a time; the page is changed with setCurrentItem
 * (the indicator does this when a title is tapped). The container needs an id, because fragment
 * pages are added to it by id; pages are added only once the pager is attached to a window, when
 * that id can be found.
 */
public class ViewPager extends FrameLayout {

    private PagerAdapter adapter;
    /** The page asked for; shownItem and shownObject are the page actually shown. */
    private int currentItem;
    private int shownItem;
    private Object shownObject;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && shownObject != null) {
            this.adapter.startUpdate(this);
            this.adapter.destroyItem(this, shownItem, shownObject);
            this.adapter.finishUpdate(this);
            shownObject = null;
        }
        this.adapter = adapter;
        currentItem = 0;
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the page at the position instead of the one shown; other positions are ignored. */
    public void setCurrentItem(int item) {
        // Out-of-range positions are ignored here, unlike the support library's ViewPager, which
        // clamps them to the first or last page.
        if (adapter == null || item < 0 || item >= adapter.getCount()) {
            return;
        }
        currentItem = item;
        populate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        populate();
    }

    private void populate() {
        if (adapter == null || adapter.getCount() == 0 || !isAttachedToWindow()
                || (shownObject != null && shownItem == currentItem)) {
            return;
        }
        adapter.startUpdate(this);
        if (shownObject != null) {
            adapter.destroyItem(this, shownItem, shownObject);
        }
        shownItem = currentItem;
        // Only the current page exists; the support library also keeps neighbouring pages
        // instantiated.
        shownObject = adapter.instantiateItem(this, currentItem);
        adapter.setPrimaryItem(this, currentItem, shownObject);
        adapter.finishUpdate(this);
    }
}
