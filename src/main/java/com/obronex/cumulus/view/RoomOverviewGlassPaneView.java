/*
 * Behaves as a GlassPaneView measured to exactly the screen width less 32 dp, rounded down to a
 * multiple of 8: at 420 dpi a 1080-pixel screen gives 1080 - 84 = 996, which becomes 992.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

public class RoomOverviewGlassPaneView extends GlassPaneView {

    public RoomOverviewGlassPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Resources r = getContext().getResources();
        int w = r.getDisplayMetrics().widthPixels -
                r.getDisplayMetrics().densityDpi * 32 / 160;  // 32dp padding
        w = w & ~7;
        int wspec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        super.onMeasure(wspec, heightMeasureSpec);
    }
}
