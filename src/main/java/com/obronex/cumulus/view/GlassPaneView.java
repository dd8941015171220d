package com.obronex.cumulus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Glasspane overlay layer that locks out events from its child views.
 * While enabled it intercepts all touch events. When disabled the events reach the
 * child views, unless the lock flag is set, in which case every intercepted event is
 * turned into a click on the glasspane itself. See RootNavigationView for usage.
 */
public class GlassPaneView extends RelativeLayout {
    private boolean lockAndAcceptClicks;

    public GlassPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only TextView reads android:enabled from a layout, so the pane reads it here.
        setEnabled(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
    }

    public boolean getLockAndAcceptClicks() {
        return lockAndAcceptClicks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Enabled takes priority over the lock flag. The click fires on touch-down, because later
        // events of an intercepted gesture no longer pass through here.
        if (isEnabled()) {
            return true;
        } else if (getLockAndAcceptClicks()) {
            callOnClick();
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setLockAndAcceptClicks(boolean lockAndAcceptClicks) {
        this.lockAndAcceptClicks = lockAndAcceptClicks;
    }
}
