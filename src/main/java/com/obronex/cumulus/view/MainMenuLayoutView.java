/*
 * Lays out its children as a LinearLayout whose width is forced to exactly half the screen width,
 * rounded down to a multiple of 8 (1080 gives 540, 1000 gives 496); the height spec passes through
 * unchanged.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class MainMenuLayoutView extends LinearLayout {

    public MainMenuLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels / 2 & ~7;
        int wspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        super.onMeasure(wspec, heightMeasureSpec);
    }
}
