package com.obronex.cumulus.view;

import app.ui.Collapsible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Specialized {@link ListView} meant for selecting a value by scrolling up or down.
 * 
 * The implementation snaps to an item after scroll.
 */
public class ScrollSelectorView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Listener for list selection.
	 * 
	 * The method {@link SelectionListener#onPositionSelected(int)} is called with the list item to target.
	 * The call is postponed by the delay given to {@link ScrollSelectorView#setSelectionListener(SelectionListener, long)}
	 * after scrolling has stopped.
	 * 
	 * Used from {@link ScrollSelectorView#setSelectionListener(SelectionListener, long)}.
	 */
	public static interface SelectionListener {
		/**
		 * This method called from {@link ScrollSelectorView} when an item has been selected.
		 * @param index		The list item to selected and targeted
		 */
		public void onPositionSelected(int index);
	}

	/**
	 * Listener interface to catch state changes between scrolling and inactive.
	 */
	public static interface ScrollStateListener {
		/**
		 * Called when scroll start or ends.
		 * @param scrolling		True if scrolling (anchoring, drag etc)
		 */
		public void onScrollingChanged(boolean scrolling);
	}

	private boolean touchScrolling;
	private long selectionDelay;
	private SelectionListener selectionListener;
	private ScrollStateListener scrollStateListener;
	private Runnable pendingRunnable;
	private int pendingPosition;
	private boolean needsSnap;
	private int gradientColor = 0xFF000000;
	
	private Collapsible stateController;

	private Paint topFadePaint;
	private Paint bottomFadePaint;
	private Paint overlayPaint;
	private Paint disabledPaint = new Paint();

	/**
	 * Constructor
	 * @param context		The context
	 * @param attrs			The attributes
	 */
	public ScrollSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Registers this view as its own scroll listener through super, because the override below
		// ignores every listener passed to it.
		super.setOnScrollListener(this);
		
		setOnItemClickListener(this);
	}
	
	private void initGradientPaints(Canvas canvas) {
		// Create a gradient paint for area above selected 
		int[] colors = { gradientColor, 0 };
		// Paints are built on the first draw after the view is sized or gradientColor is set,
		// from the height and gradientColor at that moment. With a height of 300 the top fade
		// runs from y=50 to y=100, fully gradientColor at 50 and transparent at 100.
		LinearGradient gradient = 
				new LinearGradient(
						0.0f, 
						(((float)getHeight()) * 0.5f) / (float)3, 
						0.0f, 
						getHeight() / (float)3,
						colors,
						null,
						Shader.TileMode.CLAMP);
		
		topFadePaint = new Paint();
		topFadePaint.setAntiAlias(true);
		topFadePaint.setShader(gradient);

		// Create a gradient paint for area below selected 
		colors = new int[] { 0, gradientColor };
		gradient = new LinearGradient(
						0.0f, 
						(getHeight() * 2.0f) / 3.0f, 
						0.0f, 
						getHeight() * 2.5f / 3.0f,
						colors,
						null,
						Shader.TileMode.CLAMP);
		
		bottomFadePaint = new Paint();
		bottomFadePaint.setAntiAlias(true);
		bottomFadePaint.setShader(gradient);
		 
		// Also create a paint for solid area above or below gradient areas
		overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(gradientColor);
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
	
		if (needsSnap) {
			// Puts the row's top at the view's top; 300 ms is the animation duration.
			smoothScrollToPositionFromTop(pendingPosition, 0, 300);
			needsSnap = false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (topFadePaint == null) {
			initGradientPaints(canvas);
		}
		
		// Bands for a height of 300: solid 0-50, fade 50-100, clear 100-200, fade 200-250, solid
		// 250-300.
		float gradientHeight = getHeight() / (float)3;
		float halfHeight = gradientHeight / (float) 2;
		// A disabled selector gets all four bands in solid gradientColor, so only the middle third
		// stays visible.
		if (this.isEnabled()) {
			canvas.drawRect(0.0f, 0.0f, getWidth(), halfHeight, overlayPaint); 
			canvas.drawRect(0.0f, halfHeight, getWidth(), gradientHeight, topFadePaint); 

			canvas.drawRect(0.0f, 2 * gradientHeight, getWidth(), 2.5f * gradientHeight, bottomFadePaint); 
			canvas.drawRect(0.0f, 2.5f * gradientHeight, getWidth(), getHeight(), overlayPaint); 
		} else {
			disabledPaint.setColor(gradientColor);
			canvas.drawRect(0.0f, 0.0f, getWidth(), halfHeight, disabledPaint); 
			canvas.drawRect(0.0f, halfHeight, getWidth(), gradientHeight, disabledPaint); 

			canvas.drawRect(0.0f, 2 * gradientHeight, getWidth(), 2.5f * gradientHeight, disabledPaint); 
			canvas.drawRect(0.0f, 2.5f * gradientHeight, getWidth(), getHeight(), disabledPaint); 
		}
	}
	
	/**
	 * The current state
	 * @return		True if the list is currently busy, scrolling with finger or with a selection notification pending
	 */
	public boolean isBusy() {
		// Busy covers both an active touch scroll and a selection notification that has not fired
		// yet.
		return touchScrolling || pendingRunnable != null;
	}
	
	/**
	 * Set the specified listener to the view.
	 * 
	 * Setting the listener with a positive delayMillis cause that the selection notification is postponed
	 * the time as given in delayMillis.
	 * 
	 * @param listener		The listener
	 * @param delayMillis		The time in milliseconds between scrolling has been stopped (buttom reached or such) 
	 * 						and the time when the selected list item is notified to caller.
	 */
	public void setSelectionListener(SelectionListener listener, long delayMillis) {
		selectionListener = listener;
		// The delay goes to postDelayed; 0 still defers the call to a later message.
		selectionDelay = delayMillis;
	}
	
	/**
	 * Get the selected position.
	 * 
	 * The implementation actually finds the list item that is close to the vertical half size and return it position-
	 * @return		The list index
	 */
	public int getSelectedPosition() {
		int ret = 0;
		int firstVisiblePosition = getFirstVisiblePosition();
		int lastVisiblePosition = getLastVisiblePosition();
		int height = getHeight();
		int middlePosition = height / 2;

		int[] screenPos = new int[2];
		getLocationOnScreen(screenPos);
		int mapToScreenY = screenPos[1];
		
		// The list is scanned only for a row that strictly straddles the vertical middle. If none
		// does, for example an empty list or a row edge exactly at the middle, 0 is returned.
		for (int idx = firstVisiblePosition; idx <= lastVisiblePosition; ++idx) {
			View child = getChildAt(idx - firstVisiblePosition);
			if (child != null) {
				int[] pos = new int[2];
				child.getLocationOnScreen(pos);
				int from = pos[1];
				int to = from + child.getHeight();
				// Screen coordinates are made relative to this view so that they can be compared
				// with height / 2.
				from -= mapToScreenY;
				to -= mapToScreenY;

				if (from < middlePosition && to > middlePosition) {
					ret = idx;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The implementation overrides the super implementation by utilizing the controller specified by {@link #setStateController(Collapsible)}
	 * to define whether a menu state is open or close (hidden).
	 */
	@Override
	public boolean isEnabled() {
		if (stateController != null) {
			// With a controller, the view is enabled only while the controller reports collapsed,
			// on top of the normal enabled flag.
			return super.isEnabled() && stateController.isCollapsed();
		} else {
			return super.isEnabled();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Centres the clicked row: in a view 300 high, a row 60 high gets its top at 120.
		final int y = (getHeight() / 2) - (view.getHeight() / 2);
		smoothScrollToPositionFromTop(position, y, 100);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if ( touchScrolling ) {
			// Notify the state controller while touch scrolling
			if ( stateController !=  null ){
				// Called on every scroll callback during a touch scroll, not only once per
				// gesture.
				stateController.toggle();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Once the scrolling stops, the child in the center should get more
			// presented
			if (touchScrolling) {
				View child = view.getChildAt(0);
				if (child != null){
					// Snap!
					int bottom = child.getBottom();
					int top = child.getTop();
					// Child 0 is the top row, partly scrolled off, so top <= 0. If at least half
					// of it is hidden, snap to the next row. With a row height of 60, top -40 and
					// bottom 20 give first+1; top -20 and bottom 40 keep first.
					if (Math.abs(top) >= Math.abs(bottom)) {
						pendingPosition = view.getFirstVisiblePosition() + 1;
					} else {
						pendingPosition = view.getFirstVisiblePosition();
					}

					// The snap does not run here: computeScroll picks it up on its next call and
					// clears the flag, so it runs only once.
					needsSnap = true;
				}
			}

			// The position is taken now, before the snap scroll, and is fixed inside the runnable.
			final int selected = getSelectedPosition();
			pendingRunnable = new Runnable() {
				@Override
				public void run() {
					// A runnable already posted becomes a no-op once pendingRunnable is cleared or
					// replaced by a newer one, so only the latest idle state notifies.
					if (pendingRunnable == this) {
						if (selectionListener != null) {
							selectionListener.onPositionSelected(selected);
						}
						pendingRunnable = null;
					}
				}
			};

			postDelayed(pendingRunnable, selectionDelay);
			touchScrolling = false;
			if (scrollStateListener != null) {
				scrollStateListener.onScrollingChanged(false);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Touch-scroll state flips touchScrolling rather than setting it, so consecutive
			// touch-scroll callbacks alternate between start and stop.
			touchScrolling = !touchScrolling;
			if (touchScrolling) {
				// Scrolling - remove any pending runnable from previous
				pendingRunnable = null;
			}
			if (scrollStateListener != null) {
				scrollStateListener.onScrollingChanged(touchScrolling);
			}
			break;
		}
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Scroll events are handled internally; other listeners are ignored
	}

	public void setGradientColor(int color) {
		gradientColor = color;
		topFadePaint = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		topFadePaint = null;
	}

	/**
	 * Set the scroll state listener
	 * @param scrollStateListener		The listener
	 */
	public void setScrollStateListener(ScrollStateListener scrollStateListener) {
		this.scrollStateListener = scrollStateListener;
	}
	
	/**
	 * Set a controller, used to provide the menu state
	 * @param stateController		The state controller
	 */
	public void setStateController( Collapsible stateController){
		this.stateController = stateController;
	}
}
