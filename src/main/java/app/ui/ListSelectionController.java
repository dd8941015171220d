/*
 * Each gesture runs onDown, then onMove for every move, then either onUp or the cancel branch.
 * reset clears the per-gesture fields after each gesture. Selections outlive gestures. Each
 * slide-out raises runningAnimations, and its end action adds the row to the selected lists and
 * lowers the count. The callback therefore fires once, when the last running slide-out ends, with
 * every row selected in the meantime. paused is set by the scroll listener and blocks new swipes.
 */
package app.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener for a ListView that selects a row when it is swiped sideways: the row slides
 * out, and once no swiped row is still moving the callback gets the selected positions in
 * descending order, so the caller can remove them from its adapter one after the other. Taps and
 * vertical scrolls go on to the list. Set it with setOnTouchListener and pass
 * {@link #getScrollListener()} to setOnScrollListener, so that no swipe starts while scrolling.
 */
public class ListSelectionController implements View.OnTouchListener {

    /**
     * Receives the selected rows and decides which rows may be selected.
     */
    public interface ListSelectionCallback {
        void onSelectionFinished(ListView list, int[] selectedIndices);

        boolean isSelectable(int index);
    }

    private final ListView listView;
    private final ListSelectionCallback callback;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final List<Integer> selectedPositions = new ArrayList<Integer>();
    private final List<View> selectedViews = new ArrayList<View>();
    private int runningAnimations;

    private boolean paused;
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;

    public ListSelectionController(ListView listView, ListSelectionCallback callback) {
        this.listView = listView;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by 16. A row moved less than half the
        // list width is therefore selected only by a fast sideways flick.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener that blocks swipes while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While paused, no row is tracked, and velocityTracker stays null. The later moves
                // and the up event of that gesture are then ignored.
                if (!paused) {
                    onDown(event);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                onUp(event);
                return false;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled swipe slides the row back and restores its full opacity.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime)
                            .setListener(null);
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private void onDown(MotionEvent event) {
        Rect rect = new Rect();
        int[] listPos = new int[2];
        listView.getLocationOnScreen(listPos);
        // Raw screen coordinates minus the list's screen position give a point in the list's own
        // coordinates, which is what the children's hit rects use.
        int x = (int) event.getRawX() - listPos[0];
        int y = (int) event.getRawY() - listPos[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = listView.getPositionForView(child);
                // Only the first child hit is checked. A row that isSelectable rejects gets no
                // tracker, so the whole gesture passes to the list untouched.
                if (position != ListView.INVALID_POSITION && callback.isSelectable(position)) {
                    downView = child;
                    downPosition = position;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;
            }
        }
    }

    private boolean onMove(MotionEvent event) {
        if (velocityTracker == null || paused) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        // A swipe starts once the finger has moved more than the slop sideways and less than half
        // as far vertically. For example, with a slop of 8, a move of 20 right and 9 down starts a
        // swipe, but 20 right and 11 down does not.
        if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            swiping = true;
            // The slop is subtracted from the translation, so the row starts moving from where the
            // swipe began, without a jump.
            swipingSlop = deltaX > 0 ? slop : -slop;
            listView.requestDisallowInterceptTouchEvent(true);
            // Takes back the press the list started, so the row does not also get a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            int width = Math.max(1, listView.getWidth());
            downView.setTranslationX(deltaX - swipingSlop);
            // Opacity falls in a straight line and reaches zero at half the list width; on a 1000
            // px list, a drag of 250 px gives an alpha of 0.5.
            downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
            return true;
        }
        return false;
    }

    private void onUp(MotionEvent event) {
        if (velocityTracker == null) {
            return;
        }
        if (swiping) {
            int width = Math.max(1, listView.getWidth());
            float deltaX = event.getRawX() - downX;
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = velocityTracker.getXVelocity();
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityTracker.getYVelocity());
            boolean select = false;
            boolean right = false;
            // A drag past half the width selects the row in the drag's direction, whatever its
            // speed. Otherwise a fling counts only if its speed is within the platform limits, it
            // is more sideways than vertical, and it goes the same way as the drag.
            if (Math.abs(deltaX) > width / 2) {
                select = true;
                right = deltaX > 0;
            } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                    && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
                select = true;
                right = velocityX > 0;
            }
            final View selectedView = downView;
            final int selectedPosition = downPosition;
            if (select) {
                runningAnimations++;
                selectedView.animate().translationX(right ? width : -width).alpha(0)
                        .setDuration(animationTime).setListener(null)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                onSlideOutEnded(selectedView, selectedPosition);
                            }
                        });
            } else {
                // A row that is not selected slides back to its place at full opacity.
                selectedView.animate().translationX(0).alpha(1).setDuration(animationTime)
                        .setListener(null);
            }
        }
        reset();
    }

    /**
     * Runs as the animation's end action. While other slide-outs are still running, the row only
     * waits in the lists.
     */
    private void onSlideOutEnded(View view, int position) {
        selectedPositions.add(position);
        selectedViews.add(view);
        runningAnimations--;
        if (runningAnimations > 0) {
            return;
        }
        // Sorts the positions in descending order; for example, 2, 7, 4 become 7, 4, 2. Removing
        // them in turn then never shifts a position still waiting to be removed.
        Collections.sort(selectedPositions, Collections.reverseOrder());
        int[] indices = new int[selectedPositions.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = selectedPositions.get(i);
        }
        callback.onSelectionFinished(listView, indices);
        // The rows are reused by the list, so they are put back once the callback has run.
        for (View v : selectedViews) {
            v.setAlpha(1f);
            v.setTranslationX(0);
        }
        selectedPositions.clear();
        selectedViews.clear();
    }

    private void reset() {
        if (velocityTracker != null) {
            // The tracker is recycled and then dropped. onMove and onUp ignore events until the
            // next onDown obtains a new one.
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
