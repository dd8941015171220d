package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Shared interpolator instances. They are created once when the class loads and reused by all
 * callers.
 */
public abstract class AnimationUtils2 {
    public static final TimeInterpolator decelerateInterpolator;
    public static final TimeInterpolator linearInterpolator;
    public static final TimeInterpolator customInterpolatorOne;
    public static final TimeInterpolator customInterpolatorTwo;
    public static final TimeInterpolator customInterpolatorThree;

    static {
        decelerateInterpolator = new DecelerateInterpolator();
        linearInterpolator = new LinearInterpolator();
        customInterpolatorOne = new Interpolators.CustomInterpolatorOne();
        customInterpolatorTwo = new Interpolators.CustomInterpolatorTwo();
        customInterpolatorThree = new Interpolators.CustomInterpolatorThree();
    }

    /**
     * Linear interpolation: fraction 0 gives start and 1 gives end, and values outside 0..1
     * extrapolate. Example: lerp(10, 20, 0.25) = 12.5.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }
}
