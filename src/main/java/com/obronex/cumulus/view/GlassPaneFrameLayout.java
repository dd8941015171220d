package com.obronex.cumulus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout that will emulate the glasspane behaviour of GlassPaneView in that
 * it will intercept all touch events while enabled to make its child views non-clickable.
 */
public class GlassPaneFrameLayout extends FrameLayout {
    private boolean lockAndAcceptClicks;

    public GlassPaneFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getLockAndAcceptClicks() {
        return lockAndAcceptClicks;
    }

    /**
     * Enabled takes priority over the lock flag. Once a touch-down is intercepted, the rest of
     * that gesture skips this method. So the click fires once, on touch-down, not on release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept all touch events while enabled
        if (isEnabled()) {
            return true;
        } else if (getLockAndAcceptClicks()) {
            // Simulate clicks on this view when the lock flag is set
            callOnClick();
            return true;
        } else {
            // Delegate to base classes when disabled
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setLockAndAcceptClicks(boolean lockAndAcceptClicks) {
        this.lockAndAcceptClicks = lockAndAcceptClicks;
    }
}
