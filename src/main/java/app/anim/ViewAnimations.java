/*
 * Static helpers that change a View's visibility, with or without playing an animation resource.
 * animateIn and animateOut set the visibility, start the animation and return it. fadeIn, fadeOut
 * and collapse build on those two. show, hide and expand stop any running animation before they
 * set the visibility.
 */
package app.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

/**
 * Shows and hides views, with or without an animation. The visibility is set at once, so callers
 * may set their own listener on the returned animation; a view that animates out is still drawn
 * until its animation ends.
 */
public abstract class ViewAnimations {

    public static Animation animateIn(View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        return animation;
    }

    public static Animation animateOut(View view, int anim) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        view.startAnimation(animation);
        // INVISIBLE keeps the view's space in the layout; only collapse later turns the view GONE.
        view.setVisibility(View.INVISIBLE);
        return animation;
    }

    public static Animation fadeIn(View view) {
        return animateIn(view, android.R.anim.fade_in);
    }

    public static Animation fadeOut(View view) {
        return animateOut(view, android.R.anim.fade_out);
    }

    public static void show(View view) {
        // Stops an animation still running from animateIn or animateOut before the visibility is
        // set.
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.clearAnimation();
        // Unlike the INVISIBLE set by animateOut, GONE also frees the view's space in the layout.
        view.setVisibility(View.GONE);
    }

    /**
     * Draws the view into a new bitmap, which the caller recycles.
     */
    public static Bitmap snapshot(View view) {
        // Uses the view's current size, so the view must already be laid out; Bitmap.createBitmap
        // throws when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Plays the animation, then removes the view from the layout.
     */
    public static void collapse(final View view, int anim) {
        // Replaces any listener the caller had set on this animation. The view is INVISIBLE while
        // the animation runs and GONE once it ends.
        animateOut(view, anim).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void expand(View view) {
        show(view);
    }

    /**
     * Turns the icon half a turn: back to its rest position when expanded, else away from it.
     */
    public static void rotateIcon(View icon, boolean expanded) {
        float from = expanded ? 180 : 0;
        // Pivots on the view's centre; expanded true rotates from 180 to 0, and false rotates from
        // 0 to 180.
        RotateAnimation rotation = new RotateAnimation(from, 180 - from, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(icon.getResources().getInteger(android.R.integer.config_shortAnimTime));
        // Fill-after keeps the final angle after the animation ends, because the view's own
        // rotation is never changed.
        rotation.setFillAfter(true);
        icon.startAnimation(rotation);
    }
}
