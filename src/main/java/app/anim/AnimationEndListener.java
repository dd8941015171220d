/*
 * Lets subclasses implement only onAnimationEnd, because the start and repeat callbacks are
 * already empty.
 */
package app.anim;

import android.view.animation.Animation;

/**
 * An animation listener for the end only; start and repeat do nothing unless overridden.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
