package theme;

import attr.AttrResolver;

import android.content.Context;
import android.graphics.Color;

import app.theme.ThemeColors;
import resources.ResourceKeys;
import util.ColorMath;

/**
 * Computes distance-based color blending.
 * <p>
 * The formula: alpha = min((2.0 + 4.5 * ln(1 + distance/density)) / 100, 1.0).
 * The blended color is {@code blendColor(opaqueOriginal, tint, alpha)},
 * preserving the original alpha channel from the color.
 */
public class ColorAdjuster {

    private final boolean enabled;
    private final int tintColor;
    private final float density;
    private final int targetColor;

    /**
     * @param context used to resolve attribute colors and display metrics
     */
    public ColorAdjuster(Context context) {
        // With the attribute missing, adjustment stays off. A missing tint or target color
        // resolves to 0.
        this.enabled = AttrResolver.resolveBoolean(context, ResourceKeys.ADJUST_ENABLED, false);
        this.tintColor = ThemeColors.resolveAttrColor(context, ResourceKeys.TINT_COLOR, 0);
        this.targetColor = ThemeColors.resolveAttrColor(context, ResourceKeys.TARGET_COLOR, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Returns true if the color, made opaque, equals the target color. */
    private boolean isTargetColor(int color) {
        // The alpha channel is ignored in the match, so a translucent version of the target still
        // counts.
        return ColorMath.withAlpha(color, 255) == targetColor;
    }

    /**
     * Computes the blend alpha from a distance.
     *
     * @return blend factor of at most 1; returns 0 if density or distance is non-positive
     */
    public float alphaFor(float distance) {
        // A non-positive distance gives 0, not the 0.02 base. Any positive distance jumps straight
        // to at least 0.02.
        if (density <= 0 || distance <= 0) return 0;
        // Example: distance equal to density gives (2 + 4.5 × ln 2) / 100 ≈ 0.051. Reaching 1.0
        // needs distance/density of about 2.9e9, so the cap rarely applies.
        float al = (2 + 4.5f * (float) Math.log1p(distance / density)) / 100;
        return Math.min(al, 1.0f);
    }

    /**
     * Blends a color's RGB toward the tint by the distance-based alpha, preserving the original alpha.
     */
    public int blend(int color, float distance) {
        float alpha = alphaFor(distance);
        int color_alpha = Color.alpha(color);
        // blend the opaque color, then restore the original alpha
        return ColorMath.withAlpha(ThemeColors.blendColor(ColorMath.withAlpha(color, 255), tintColor, alpha),
                color_alpha);
    }

    /**
     * If enabled and color matches target, blends it, otherwise returns unchanged
     */
    public int adjust(int color, float distance) {
        // Colors that don't match the target, or any color while disabled, come back unchanged.
        if (enabled && isTargetColor(color)) {
            return blend(color, distance);
        }

        return color;
    }


    public boolean isEnabled() {
        return enabled;
    }
}
