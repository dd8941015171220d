// Stand-in for the TitlePageIndicator of the ViewPagerIndicator library, which is not served in a usable form.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

/**
 * A row with the title of each page of a {@link ViewPager}; the current one is bold and dark, and a
 * tap on a title shows that page.
 */
public class TitlePageIndicator extends LinearLayout {

    private ViewPager pager;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        // A pager without an adapter gives an empty row here, whereas the library's indicator
        // throws IllegalStateException.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView title = new TextView(getContext());
            title.setText(pager.getAdapter().getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 24, 0, 24);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                    // Only taps here restyle the titles, whereas the library's indicator follows
                    // every page change of its pager.
                    updateTitles();
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateTitles();
    }

    private void updateTitles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            boolean current = i == pager.getCurrentItem();
            title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            title.setTextColor(current ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0x75, 0x75, 0x75));
        }
    }
}
