package ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

/**
 * Pager adapter that keeps one fragment per page, attaching and detaching it,
 * and obtains new pages through createFragment.
 */

public abstract class StatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * A single transaction gathers every add, attach and detach of one update; finishUpdate commits
     * it and clears it.
     */
    private FragmentTransaction currentTransaction = null;

    /**
     * The fragment that currently has its menu shown and its user-visible hint set to true.
     */
    private Fragment currentPrimary = null;

    public StatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     *
     * @param position Position index to retrieve created Fragment for
     * @return Fragment for the specified position
     */
    public abstract Fragment createFragment(int position);

    // Start of an update; nothing to do.
    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Container id plus item id, so the same page in the same container is found again by tag.
     */
    private static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * The id equals the position, so tags follow positions. Reordering pages would reattach a
     * fragment at the wrong position.
     */
    public long getItemId(int position) {
        return position;
    }

    // Creates or re-attaches the fragment for a page.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Do we already have this fragment?
        final long itemId = getItemId(position);
        String tag = makeFragmentTag(container.getId(), itemId);

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // A found fragment was only detached before, so it is reused and createFragment is not
            // called again.
            currentTransaction.attach(fragment);
        } else {
            fragment = createFragment(position);
            currentTransaction.add(container.getId(), fragment,
                    makeFragmentTag(container.getId(), itemId));
        }
        // Pages other than the primary one start with menu and hint off; setPrimaryItem turns them on
        // for one fragment at a time.
        if (fragment != currentPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    // Detaches the fragment of a page that is removed.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detach, not remove: the fragment stays in the manager under its tag, so instantiateItem can
        // attach it again.
        currentTransaction.detach((Fragment)object);
    }

    // Makes the given fragment the visible one.
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    // End of an update: commits the pending transaction.
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Allows the commit even after state was saved, at the cost of losing this change on
            // restore. The pending transactions then run at once, so fragment views exist before
            // isViewFromObject compares them.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    // Whether the view belongs to the given fragment.
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // object is always a Fragment returned by instantiateItem.
        return ((Fragment)object).getView() == view;
    }

    // No state is saved.
    @Override
    public Parcelable saveState() {
        return null;
    }

    // No state is restored.
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
