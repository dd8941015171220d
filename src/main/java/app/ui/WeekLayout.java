/*
 * Lays out seven day tiles in a three-column grid inside a FrameLayout, placing each child by
 * absolute X and Y. addWeekdays derives tile size and spacing from the screen width, stores them
 * in static fields shared by every instance, then creates one EditScheduleView per weekday.
 * VIEW_SIZE lets a property animator resize a child through its parent's setViewSize.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import app.climate.OperatingMode;

import com.obronex.cumulus.R;
import com.obronex.cumulus.view.EditScheduleView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WeekLayout extends FrameLayout {
	
	/**
	 * Static, so each call to addWeekdays overwrites the size used by all instances and by the
	 * offset methods.
	 */
	public static int itemSize = 300;
	public static int padding = 50;
	private OperatingMode defaultState = OperatingMode.AtHome;
	
	/**
	 * Reads the child's layout width and writes through setViewSize, so the animated view's parent
	 * must be a WeekLayout.
	 */
	public static final Property<View, Integer> VIEW_SIZE = new Property<View, Integer>(Integer.class, "viewSize") {
		public Integer getViewSize(View v) {
			return v.getLayoutParams().width;
		}
		
		public void setViewSize(View v, Integer val) {
			((WeekLayout)v.getParent()).setViewSize(v, val);
		}

		@Override
		public Integer get(View v) {
			return getViewSize(v);
		}

		@Override
		public void set(View v, Integer val) {
			setViewSize(v, val);
		}
	};
	
	
	public WeekLayout(Context context) {
		super(context);
	}
	
	private View createDayView(int weekday, List times) {
		EditScheduleView childView = new EditScheduleView(getContext(), weekday, times);
		// Only tiles created after setDefaultOnState get the new state; existing tiles keep
		// theirs.
		childView.setScheduleOnState(defaultState);
		
		childView.setX(getXOffset(weekday));
		childView.setY(getYOffset(weekday));
		return childView;
	}
	
	public void addWeekdays(Map days) {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		Resources res = getContext().getResources();
		float smallText = res.getDimension(R.dimen.text_small);
		float microText = res.getDimension(R.dimen.text_micro);
		itemSize = (int)(screenWidth * 0.3);
		// On a 1080 px screen, itemSize = 324 and padding = (1080 - 972) / 6 = 18.
		padding = (int)((float)(screenWidth - 3 * itemSize) / 6);
		
		for (int curWeekday = 0; curWeekday < 7; curWeekday++) {
		    // Days are looked up by Integer keys 0 to 6; a missing day gets an empty list.
		    List times = (List) days.get(Integer.valueOf(curWeekday));
		    if (times == null)
		        times = Collections.emptyList();
			View childView = createDayView(curWeekday, times);
			addView(childView, itemSize, itemSize);
		}	
	}
	
	public float getXOffset(int weekday) {
		// Column is weekday % 3 after a left margin of two paddings; with itemSize 324 and padding
		// 18, weekday 4 gets x = 36 + 1 * 342 = 378.
		return padding * 2 + (weekday % 3) * (itemSize + padding);
	}
	
	public float getYOffset(int weekday) {
		// Row is weekday / 3, so weekdays 0–2, 3–5 and 6 fill three rows; weekday 4 gets y = 342
		// with the sizes above.
		return (weekday / 3) * (itemSize + padding);
	}
	
	public void setViewSize(View v, int size) {
		// Fresh default params replace the child's old ones, keeping the tile square.
		FrameLayout.LayoutParams params = generateDefaultLayoutParams();
		params.width = size;
		params.height = size;
		updateViewLayout(v, params);
	}

	public void setDefaultOnState(OperatingMode state) {
		defaultState = state;
	}
}
