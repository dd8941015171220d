/*
 * Shows a blurred copy of a bitmap that fades in and out, driven by a blurryness value from 0 to 1
 * that an ObjectAnimator sets through setBlurryness, which invalidates the view. setSourceBitmap
 * shrinks the bitmap, makes its loading-grey pixels transparent and keeps a writable workingCopy,
 * which onDraw stretches back to the original size. With RenderScript the inner BlurRenderer blurs
 * sourceBitmap into workingCopy. Without it, updateWorkingCopy builds the blur by layering
 * jittered, shrunken copies. fadeOut clears sourceBitmap, so drawing stops reblurring and only
 * fades.
 */
package com.obronex.cumulus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.obronex.cumulus.R;

import java.util.Random;

@SuppressWarnings("unused")
public class BlurImageView extends View {
	/**
	 * Shrunk input with the background removed; null after fadeOut, which is what isBlurring
	 * reports.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Writable bitmap holding the current blurred image; onDraw draws nothing while it is null.
	 */
	private Bitmap workingCopy;
	private Random random;
	private int jitterRange;
	/**
	 * Passes of updateWorkingCopy already drawn into workingCopy; reset to 0 for each new source
	 * bitmap.
	 */
	private int iterationsCompleted;
	private int backgroundColor;
	private float blurryness = 0;
	private ObjectAnimator animator;
	/**
	 * Size of the bitmap before shrinking, used as the destination rectangle when drawing.
	 */
	private int width;
	private int height;

	private Paint paint;

	private BlurRenderer renderer = null;
	/**
	 * Cleared when RenderScript can't run here (as under Robolectric); the drawing fallback is
	 * used from then on.
	 */
	private boolean renderScriptEnabled = true;

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isRenderScriptEnabled() {
		return renderScriptEnabled;
	}

	/**
	 * Returns a writable ARGB_8888 copy in which every pixel exactly equal to the loading grey,
	 * alpha included, becomes fully transparent. It also stores that grey in backgroundColor for
	 * the draw methods, and works one row at a time with a single row buffer.
	 */
	private Bitmap removeBackgroundColor(Bitmap bitmap) {
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);  // Need writable version

		backgroundColor = getResources().getColor(R.color.blur_loading_grey);

		int[] pixels = new int[bitmap.getWidth()];
		for (int y = 0; y < bitmap.getHeight(); ++y) {
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
			for (int x = 0; x < pixels.length; ++x) {
				if (pixels[x] == backgroundColor)
					pixels[x] = 0;
			}
			bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
		}
		return bitmap;
	}

	private int jitter(float ratio) {
		// Gives a value in [-jitterRange/2, jitterRange/2) scaled by ratio. jitterRange is at least
		// 1, as Random.nextInt throws unless it is positive.
		return (int) ((random.nextInt(jitterRange) - jitterRange / 2) * ratio);
	}

	private void drawBlurred(Canvas canvas) {
		// After fadeOut the last blurred image is kept as it is, and only the background fades.
		if (sourceBitmap != null) {
			renderer.applyBlur();
		}

		// Background alpha reaches full at blurryness 0.5: 0.25 gives 127, and anything above 0.5
		// is capped at 255.
		int alpha = (int) (blurryness * 255 * 2);
		if (alpha > 255) alpha = 255;
		canvas.drawColor((backgroundColor & 0x00ffffff) | (alpha<<24));

		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	private void drawFading(Canvas canvas) {
		// Adds only the passes the current blurryness calls for; after fadeOut the passes stop and
		// workingCopy is left unchanged.
		if (sourceBitmap != null) {
			updateWorkingCopy();
		}

		int alpha = (int) (255 * blurryness * 2);
		if (alpha > 255) alpha = 255;
		canvas.drawColor((backgroundColor & 0x00ffffff) | (alpha<<24));

		// While blurring, the bitmap alpha falls from 204 at blurryness 0 to 40 at 1; during
		// fadeOut it is 40.8 times blurryness, so it starts near 40 and reaches 0 without a jump.
		alpha = sourceBitmap != null
				? (int) (255 * 0.8f * (1 - 0.8f * blurryness))
				: (int) (255 * 0.8 * 0.2 * blurryness);
		paint.setAlpha(alpha);

		Rect src = new Rect(0, 0, workingCopy.getWidth(), workingCopy.getHeight());
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawBitmap(workingCopy, src, dst, paint);
	}

	public boolean isBlurring() {
		return sourceBitmap != null;
	}

	public float getBlurryness() {
		return blurryness;
	}

	/**
	 * Animates blurryness from its current value down to 0 over 250 ms; does nothing when no
	 * bitmap is being blurred.
	 */
	public void fadeOut() {
		if (isBlurring()) {
			if (animator != null) {
				// We don't want to animate to any previous values
				animator.cancel();
			}
			// Once sourceBitmap is cleared, isBlurring() is false at once. workingCopy stays
			// drawable until the animation ends, and then onDraw stops drawing, unless a new
			// bitmap was set meanwhile.
			animator = ObjectAnimator.ofFloat(BlurImageView.this, "blurryness", blurryness, 0f);
			animator.setDuration(250);
			animator.setInterpolator(new DecelerateInterpolator(2f / 3f));
			animator.start();
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (sourceBitmap == null) {
						workingCopy = null;
					}
				}
			});
			sourceBitmap = null;
		}
	}

	public void setSourceBitmap(Bitmap bitmap) {
		// Taken before shrinking, so onDraw can stretch the small result back to full size.
		width  = bitmap.getWidth();
		height = bitmap.getHeight();

		float targetPixelSize = 2.0f * getResources().getDisplayMetrics().density;
		int scaledWidth = width;
		int scaledHeight = height;
		// Halves the bitmap until one pixel covers at least 2 dp. At density 3 the target is 6, so
		// it halves three times: 1080 becomes 540, 270 and 135, and with the low two bits cleared
		// the bitmap widths are 540, 268 and 132.
		for (float pixelSize=1 ; pixelSize < targetPixelSize; pixelSize *= 2) {
			scaledWidth /= 2;
			scaledHeight /= 2;
			bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth&0xfffc, scaledHeight&0xfffc, true);
		}

		sourceBitmap = removeBackgroundColor(bitmap);

		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(false);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));  // Needed for both paths

		workingCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);  // Need writable version
		iterationsCompleted = 0;
		// The fixed seed gives each new bitmap the same jitter sequence.
		random = new Random(1);
		// A 132-pixel-wide source gives a range of 6, so offsets fall in [-3, 3) before scaling.
		jitterRange = Math.max(1, sourceBitmap.getWidth() / 20);

		if (isRenderScriptEnabled()) {
			// The renderer is built once and then reused; its input allocation is created from the
			// sourceBitmap set at that moment, so it must be built after sourceBitmap is assigned.
			if (renderer == null) {
				try {
					renderer = new BlurRenderer();
				} catch (RuntimeException | LinkageError e) {
					// RenderScript.create gives null or throws where RenderScript can't run
					renderScriptEnabled = false;
				}
			}
			if (renderer != null) {
				renderer.setInput(sourceBitmap);
			}
		}

		if (animator != null) {
			// We don't want to animate to previous values
			animator.cancel();
		}
		// ObjectAnimator drives the blurryness property through setBlurryness, so each animation
		// frame invalidates the view and redraws it.
		animator = ObjectAnimator.ofFloat(BlurImageView.this, "blurryness", 0f, 1.0f);
		animator.setDuration(700);
		animator.setInterpolator(new DecelerateInterpolator(3f / 2f));
		animator.start();
	}

	/**
	 * Blurs by drawing shrunken copies of sourceBitmap onto workingCopy, each slightly shifted and
	 * mostly transparent. iterationsCompleted carries over between frames, so each call draws only
	 * the passes added since the last one: blurryness 0.5 asks for 30 passes in all, and 1 asks
	 * for 55.
	 */
	protected void updateWorkingCopy() {  // Blur used when RenderScript is disabled
		Canvas canvas = new Canvas(workingCopy);

		final int MAX_ITERATIONS = 50;
		int iterations = (int) (MAX_ITERATIONS * blurryness) + 5;

		while (iterationsCompleted < iterations) {
			++iterationsCompleted;

			// The shrink factor falls from 0.298 on pass 1 to 0.2 on pass 50 and 0.19 on pass 55.
			float ratio = 0.3f - iterationsCompleted * 0.1f / MAX_ITERATIONS;
			int sw = (int) (sourceBitmap.getWidth() * ratio);
			int sh = (int) (sourceBitmap.getHeight() * ratio);
			Bitmap smaller = Bitmap.createScaledBitmap(sourceBitmap, sw, sh, true);
			Rect src = new Rect(0, 0, smaller.getWidth(), smaller.getHeight());

			ratio = (float)iterationsCompleted / MAX_ITERATIONS;
			// Pass alpha falls from 93 on pass 1 to 14 on pass 50, so later, more widely spread
			// passes add less; the jitter scale is then held at 0.1 or more.
			paint.setAlpha((int) (95.0 * (1 - 0.85 * ratio)));
			if (ratio < 0.1f) ratio = 0.1f;
			Rect dst = new Rect(jitter(ratio),
					jitter(ratio),
					workingCopy.getWidth() - jitter(ratio),
					workingCopy.getHeight() - jitter(ratio));

			canvas.drawBitmap(smaller, src, dst, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing has been set yet, or a fadeOut has finished.
		if (workingCopy == null) return;

		if (isRenderScriptEnabled()) {
			drawBlurred(canvas);
		} else {
			drawFading(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The square side is 80% of the screen width, rounded down to a multiple of 8 (the &
		// applies after the arithmetic): 720 gives 576. The parent's measure specs are not
		// consulted.
		int w = dm.widthPixels * 8 / 10 & 0xfff8;
		setMeasuredDimension(w, w);
	}

	public void setBlurryness(float blurryness) {
		this.blurryness = blurryness;
		invalidate();
	}

	/**
	 * Field initializers run in order on construction: a RenderScript context, an input allocation
	 * copied from the current sourceBitmap, an output allocation of the same type and a
	 * four-channel byte blur intrinsic.
	 */
	private class BlurRenderer {
		private final RenderScript renderScript = RenderScript.create(getContext());
		private final Allocation inputAllocation = Allocation.createFromBitmap(
				renderScript, sourceBitmap, Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);
		private final Allocation outputAllocation = Allocation.createTyped(renderScript,
				inputAllocation.getType());
		private final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(
				renderScript, Element.U8_4(renderScript));
		private float lastRadius = 0.0f;

		private void applyBlur() {
			// The radius runs from 0 to 8 with blurryness. The blur reruns only when the radius
			// has moved more than 0.2 since the last run, so frames with small changes reuse
			// workingCopy; at 0 nothing runs and the last result stays.
			float radius = blurryness * 8;
			float delta = Math.abs(radius - lastRadius);
			if (radius > 0 && delta > 0.2f) {
				lastRadius = radius;
				blurScript.setRadius(radius);
				blurScript.setInput(inputAllocation);
				blurScript.forEach(outputAllocation);
				outputAllocation.copyTo(workingCopy);
			}
		}

		/**
		 * Copies new pixels into the existing input allocation.
		 */
		public void setInput(Bitmap bitmap) {
			inputAllocation.copyFrom(bitmap);
		}
	}
}
