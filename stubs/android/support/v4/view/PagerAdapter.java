// Stand-in for the pager adapter base of the Android support library, which is not served in a usable form.
package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the adapters that {@link ViewPager} shows: it supplies the pages, their titles and the
 * update calls the pager makes around adding and removing a page.
 */
public abstract class PagerAdapter {

    /** Number of pages. */
    public abstract int getCount();

    /** Title of a page, shown by the indicator. */
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Called before the pages of the container change. */
    public void startUpdate(ViewGroup container) {
    }

    /** Creates the page at the position and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page at the position. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Tells which page is the one shown. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** Called when the pages of the container have changed. */
    public void finishUpdate(ViewGroup container) {
    }

    /** Whether the view is the view of the page object. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** State to keep across re-creation, or null. */
    public Parcelable saveState() {
        return null;
    }

    /** Restores the state returned by saveState. */
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
