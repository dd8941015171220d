/*
 * Scrolls horizontally between three sections (menu, circle and rooms) and snaps to one of them
 * after each drag or button tap. onMeasure learns the circle and rooms offsets from the laid-out
 * glass pane and rooms view, and that setup also binds the navigation buttons. navigateTo records
 * the active section, scrolls to its offset and sets the glass pane's lock flag, so that outside
 * the circle a tap on the pane returns to the circle. While a navigation scroll runs, the view
 * takes touches away from its children, and onScrollChanged ends that state once the target offset
 * is reached.
 */
package com.obronex.cumulus.view;

import app.climate.HomeState;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obronex.cumulus.R;

/**
 * Horizontal scroll view that snaps to one of the menu, circle and rooms sections.
 */
public class RootNavigationView extends HorizontalScrollView {
    /**
     * Stays 0 until the glass pane has been laid out, which also tells onMeasure that setup is
     * still pending.
     */
    private int circleScrollX;
    private int roomsScrollX;
    /**
     * Offset of the active section, compared with the scroll position to end a navigation scroll
     * and to measure drags.
     */
    private int targetScrollX;
    private Runnable scrollChangeListener;
    private GlassPaneView glassPane;
    private Section active = Section.CIRCLE;
    /**
     * Set by a navigateTo that has to move; cleared when onScrollChanged sees targetScrollX
     * reached.
     */
    private boolean scrolling = false;
    private int viewWidth;

    public RootNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shows the circle section before layout supplies the real offsets, using the same
        // half-width value that MainMenuLayoutView uses for its width.
        centerInitial();
    }

    public static enum Section {
        MENU,
        CIRCLE,
        ROOMS
    }

    /*
     * Snap to a neighbouring section after a drag; short drags return to the current one.
     */
    private void snapToSection(int delta) {
        // Drags shorter than an eighth of the rooms view width scroll back; with an 800-pixel
        // width that means under 100 pixels. A positive delta leads to the menu only from the
        // circle and otherwise to the circle; a negative one leads to the circle only from the
        // menu and otherwise to the rooms.
        if (Math.abs(delta) < viewWidth / 8) {
            smoothScrollTo(targetScrollX, 0);
        } else {
            if (delta > 0) {
                if (active == Section.CIRCLE) {
                    navigateTo(Section.MENU, true);
                } else {
                    navigateTo(Section.CIRCLE, true);
                }
            } else {
                if (active == Section.MENU) {
                    navigateTo(Section.CIRCLE, true);
                } else {
                    navigateTo(Section.ROOMS, true);
                }
            }
        }
    }

    /*
     * Use scrollTo and try again in the next run loop until the scroll position is exactly x
     */
    private void scrollToX(final int x) {
        // scrollTo is clamped to the content's range, so before layout the position can fall
        // short; the retry stops once the position matches.
        if (x == getScrollX()) return;
        scrollTo(x, 0);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToX(x);
            }
        }, 10);
    }

    private void bindNavigationButtons() {
        findViewById(R.id.main_room_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Section.ROOMS, true);
            }
        });
        findViewById(R.id.main_menu_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Section.MENU, true);
            }
        });
        glassPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Section.CIRCLE, true);
            }
        });
    }

    /**
     * The menu sits at offset 0; the other two offsets are 0 until onMeasure has learned them.
     */
    public int scrollXFor(Section section) {
        switch (section) {
            case MENU:
                return 0;
            case CIRCLE:
                return circleScrollX;
            case ROOMS:
                return roomsScrollX;
        }
        return 0;
    }

    public void resetIfNeeded() {
        // Returns to the circle without animation when the menu is showing, or when there are no
        // rooms.
        if ((active == Section.MENU) || !HomeState.getInstance().hasRooms()) {
            navigateTo(Section.CIRCLE, false);
        }
    }

    public void centerInitial() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        scrollToX((dm.widthPixels / 2 & ~7)); // left edge rounded down to nearest 8 pixel
    }

    public Section getActive() {
        return active;
    }

    public Runnable getOnScrollChangeListener() {
        return scrollChangeListener;
    }

    public void navigateTo(Section section, boolean animated) {
        active = section;
        targetScrollX = scrollXFor(section);
        // scrolling is set only when the view must move, because onScrollChanged, which clears it,
        // runs only on movement.
        if (getScrollX() != targetScrollX) {
            scrolling = true;
            if (animated) {
                smoothScrollTo(targetScrollX, 0);
            } else {
                scrollTo(targetScrollX, 0);
            }
        }
        if (glassPane != null) {
            // Outside the circle, a tap on the disabled pane becomes a click, and its listener
            // navigates back to the circle.
            glassPane.setLockAndAcceptClicks(!(active == Section.CIRCLE));
        }
    }

    /*
     * While a navigation scroll is still running, intercept all touch events
     * so that they go to onTouchEvent() instead of the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrolling) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setHorizontalScrollBarEnabled(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on each measure until the glass pane has a nonzero left edge. That edge becomes the
        // circle offset, and the rooms offset lies one rooms-view width further on: a pane at 540
        // with an 800-pixel rooms view gives 540 and 1340.
        if (circleScrollX == 0) {
            View room = findViewById(R.id.rooms_view);
            glassPane = (GlassPaneView) findViewById(R.id.glass_pane);

            if ((room != null) && (glassPane != null) && (glassPane.getLeft() > 0)) {
                // Only do this init once the glass pane has been laid out
                glassPane.setLockAndAcceptClicks(false);
                circleScrollX = glassPane.getLeft();
                viewWidth = room.getWidth();
                roomsScrollX = circleScrollX + viewWidth;
                // Re-reads the active offset, which was 0 for any navigation made before this
                // point.
                targetScrollX = scrollXFor(active);
                bindNavigationButtons();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Clearing scrolling lets touches reach the children again; the listener runs on every
        // scroll change.
        if (targetScrollX == getScrollX()) { // Currently at nominal view
            scrolling = false;
        }
        if (scrollChangeListener != null) {
            scrollChangeListener.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // A disabled view handles no touches and returns false.
        if (isEnabled()) {
            handled = super.onTouchEvent(ev);
            // On release, an interrupted navigation scroll resumes toward the active section;
            // otherwise the drag distance decides which section to snap to.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                if (scrolling) {
                    navigateTo(active, true);
                } else {
                    snapToSection(targetScrollX - getScrollX());
                }
            }
        }
        return handled;
    }

    public void setOnScrollChangeListener(Runnable r) {
        scrollChangeListener = r;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Do nothing so that focus changes don't scroll the view
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Do nothing so that focus changes don't scroll the view
        return true;
    }
}
