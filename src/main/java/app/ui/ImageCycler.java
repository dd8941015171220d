/*
 * Plays a looping frame animation on any number of ImageViews from one shared timer on the main
 * looper. A runnable posts itself again after each frame's time; the frame index keeps advancing
 * even while paused, but views are only repainted while running is true. Clearing tickRunnable
 * ends the loop, and setRunning(true) starts a new one if none is active.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageCycler {
	// pairs of drawable and display time in milliseconds
	private static final int[] frameTable = new int[] {
		R.drawable.sun_10, 900, 
		R.drawable.sun_11, 33, 
		R.drawable.sun_12, 33,
		R.drawable.sun_13, 33, 
		R.drawable.sun_14, 33,
		R.drawable.sun_15, 33,
		R.drawable.sun_16, 33,
		R.drawable.sun_17, 33,
		R.drawable.sun_18, 33,
			R.drawable.sun_19, 33,
		R.drawable.sun_20, 33, 
		R.drawable.sun_21, 33,
		R.drawable.sun_22, 33,
		R.drawable.sun_23, 33,
		R.drawable.sun_24, 33,
		R.drawable.sun_25, 33,
		R.drawable.sun_26, 33,
		R.drawable.sun_27, 33,
		R.drawable.sun_28, 33,
		R.drawable.sun_29, 33,
		R.drawable.sun_30, 33, 
		R.drawable.sun_31, 33,
		R.drawable.sun_32, 33, 
		R.drawable.sun_33, 33, 
		R.drawable.sun_34, 33, 
		R.drawable.sun_35, 33, 
		R.drawable.sun_36, 33, 
		R.drawable.sun_37, 33, 
		R.drawable.sun_38, 33, 
		R.drawable.sun_39, 33, 
		R.drawable.sun_40, 33, 
		R.drawable.sun_41, 33, 
		R.drawable.sun_42, 33, 
		R.drawable.sun_43, 33, 
		};
	
	/**
	 * Views repainted on each tick; they stay referenced until stop clears the list.
	 */
	private List views = new ArrayList();
	/**
	 * Each cycler has its own, so a newer runnable replaces only this cycler's older one, whose loop
	 * ends at its next tick.
	 */
	private Runnable tickRunnable;
	/**
	 * Index of the current frame pair, from 0 to frameTable.length / 2 - 1.
	 */
	private int frameIndex = 0;
	/**
	 * Starts false, so ticks from the constructor advance frames without repainting until
	 * setRunning(true).
	 */
	private boolean running;

	/**
	 * Ticking starts right away, before any view has been added or running has been set.
	 */
	public ImageCycler() {
		startTicking();
	}

	private long advanceFrame() {
		frameIndex++;
		// After the last pair the index wraps to 0, so the next delay read is frameTable[1], the
		// 900 ms hold.
		if (frameIndex >= frameTable.length / 2) {
			frameIndex = 0;
		}
	
		if (running) {
			Iterator viewIter = views.iterator();
			while (viewIter.hasNext()) {
				ImageView curView = (ImageView) viewIter.next();
				showFrame(curView);
			}
		}
	
		// Returns how long the frame just selected stays on screen, used as the delay before the
		// next tick.
		return frameTable[frameIndex * 2 + 1];
	}

	private void startTicking() {
		final Handler handler = new Handler(Looper.getMainLooper());
			
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				// A runnable that has been replaced or cleared stops here without posting itself
				// again.
				if (this == tickRunnable) {
					long frameTime = advanceFrame();
					handler.postDelayed(this, frameTime);
				}
			}				
		};
	
		// The first tick runs on the next main-looper pass, not inside this call.
		handler.post(tickRunnable);
	}

	public void addView(ImageView view) {
		if (!views.contains(view)) {
			views.add(view);
		}
	}

	/**
	 * Ends the loop at its next tick and drops all views; a later setRunning(true) starts ticking
	 * again, but views must be added anew.
	 */
	public void stop() {
		tickRunnable = null;
		views.clear();
	}

	/**
	 * Turning on while a loop is already active keeps that loop; turning off clears it, so the
	 * frame index stops advancing.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		
		if (tickRunnable == null && running) {
			startTicking();
		}

		if (!running) {
			tickRunnable = null;
		}
	}

	/**
	 * Can be called directly to show the current frame on a new view; views that are not visible
	 * are skipped.
	 */
	public void showFrame(ImageView imageView) {
		if (imageView.getVisibility() == View.VISIBLE) {
			imageView.setImageResource(frameTable[frameIndex * 2]);
		}
	}
}
