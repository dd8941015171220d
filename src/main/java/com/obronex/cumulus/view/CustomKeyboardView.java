/*
 * Builds an on-screen numeric keypad from an inflated layout and turns each key tap into key
 * events on whichever view has focus in the hosting activity's window. setupKeys labels every key
 * and tags it with a key code. The one shared KeyClickListener reads that tag and sends a down
 * event and then an up event. The view itself swallows the touches that the keys do not take.
 */
package com.obronex.cumulus.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.R;

public class CustomKeyboardView extends RelativeLayout {
    private View keyboardLayout;

	/**
	 * Triples of view id, label digit and key code, read three at a time by setupKeys; the dot key
	 * is labelled 0 and sends KEYCODE_0.
	 */
	private int keyTable [] = {
		R.id.num_key_q, 1, KeyEvent.KEYCODE_1,
		R.id.num_key_w, 2, KeyEvent.KEYCODE_2,
		R.id.num_key_e, 3, KeyEvent.KEYCODE_3,
		R.id.num_key_r, 4, KeyEvent.KEYCODE_4,
		R.id.num_key_t, 5, KeyEvent.KEYCODE_5,
		R.id.num_key_y, 6, KeyEvent.KEYCODE_6,
		R.id.num_key_u, 7, KeyEvent.KEYCODE_7,
		R.id.num_key_i, 8, KeyEvent.KEYCODE_8,
		R.id.num_key_o, 9, KeyEvent.KEYCODE_9,
		R.id.num_key_dot, 0, KeyEvent.KEYCODE_0,
		};

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupKeys(context);
    }


    /**
     * Keeps the activity so the focused view is looked up at tap time.
     */
    private static class KeyClickListener implements OnClickListener {
        private final Activity activity;
        public KeyClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            View focused = activity.getWindow().getCurrentFocus();
            // A focused view gets haptic feedback and then a matched down/up pair for the tagged
            // code; with no focus the tap is ignored.
            if (focused != null) {
                int keyCode = (Integer) view.getTag();
                focused.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        }
    }

	public void setupKey(OnClickListener l, TextView tv, String label, int code) {
            tv.setText(label);
            tv.setOnClickListener(l);
            tv.setHapticFeedbackEnabled(true);
            tv.setSoundEffectsEnabled(true);
            tv.setTag(code);
	}

    public void setupKeys(Context ctx) {
        LayoutInflater li = LayoutInflater.from(ctx);
        keyboardLayout = li.inflate(R.layout.view_keyboard_wireless, this);
		TextView view;

        // Returns before the cast to Activity and the key wiring, which both need a running
        // activity.
        if (isInEditMode()) { // rendering in Studio's layout viewer
            return;
        }

        // The context must be an Activity; one listener serves every key.
        KeyClickListener listener = new KeyClickListener((Activity) ctx);

		for (int i=0; i<keyTable.length; i+=3) {
			view = (TextView) keyboardLayout.findViewById(keyTable[i]);
			setupKey(listener, view, ""+keyTable[i+1], keyTable[i+2]);
		}

        view = (TextView) keyboardLayout.findViewById(R.id.num_key_enter);
		setupKey(listener, view, ctx.getString(R.string.done), KeyEvent.KEYCODE_ENTER);

        // Backspace is handled as a plain View, so it gets no label; it shares the listener and
        // sends KEYCODE_DEL.
        View backspaceKey = keyboardLayout.findViewById(R.id.num_key_backspace);
		backspaceKey.setOnClickListener(listener);
		backspaceKey.setTag(KeyEvent.KEYCODE_DEL);
    }


    /*
     * Consumes all touch events; the keys handle their own clicks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
