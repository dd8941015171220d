package app.theme;

import app.attr.AttrResolver;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.color.ColorMath;

public abstract class ThemeColors {

    public static int resolveAttrColor(Context context, int attrId, int fallbackColor) {
        TypedValue tv = AttrResolver.resolveAttr(context, attrId);
        // Returns the raw TypedValue data; the fallback is used only when the attribute does not
        // resolve.
        return tv != null ? tv.data : fallbackColor;
    }

    public static int resolveColorByName(Context context, int attrId, String fallbackColorName) {
        return AttrResolver.resolveColorByName(context, attrId, fallbackColorName);
    }

    public static int resolveViewAttr(View view, int attrId) {
        return AttrResolver.resolveViewAttr(view, attrId);
    }

    public static int resolveViewAttrColor(View view, int attrId, int fallbackColor) {
        return resolveAttrColor(view.getContext(), attrId, fallbackColor);
    }

    public static int overlayColor(int baseColor, int overlayColor) {
        // Arguments are passed to ColorMath.overlay in reverse order.
        return ColorMath.overlay(overlayColor, baseColor);
    }

    public static int blendColor(int overColor, int underColor, float alpha) {
        // The under color's alpha is scaled first: alpha 255 with 0.5 gives round(127.5)=128.
        return overlayColor(overColor,
                ColorMath.withAlpha(underColor, Math.round(Color.alpha(underColor) * alpha)));
    }

    public static int blendViewColors(View view, int overAttrId, int underAttrId, float alpha) {
        final int overColor = ThemeColors.resolveViewAttr(view, overAttrId);
        final int underColor = ThemeColors.resolveViewAttr(view, underAttrId);
        return blendColor(overColor, underColor, alpha);
    }
}
