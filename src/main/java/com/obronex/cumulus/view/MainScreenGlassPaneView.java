/*
 * Behaves as a GlassPaneView whose width is always measured as exactly the full screen width,
 * whatever the parent offers; the height spec passes through unchanged.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class MainScreenGlassPaneView extends GlassPaneView {

    public MainScreenGlassPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int wspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        super.onMeasure(wspec, heightMeasureSpec);
    }
}
