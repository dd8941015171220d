/*
 * Helpers the Robolectric tests share to drive the app against its demo peer. They run the main
 * looper by hand until a condition holds, wait for the peer link and for traffic to stop, and feed
 * synthetic touch events to views. Every waiting helper polls with a 50 ms sleep against a 20 s
 * wall-clock limit, because replies arrive on other threads while only the test thread runs the
 * main looper. startOnRooms chains the start, the link, the load and the filled list, then taps
 * through to the rooms section. frames stands in for the frame callbacks, and middleText and
 * celsius read wheels and temperatures in the screens' format.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.comm.CommHandler;
import app.comm.ConnectionManager;
import app.comm.PeerController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.view.ScrollSelectorView;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** What the tests on the demo peer share: waiting for its replies, the start, the main menu, the room wheels. */
public final class DemoApp {

    /**
     * Static helpers only; never instantiated.
     */
    private DemoApp() {
    }

    /**
     * Runs the main looper's due tasks every 50 ms until the condition holds or 20 s have passed;
     * returns the condition as it is then.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time, because the replies come from real
        // threads and need real time to arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // This call runs only tasks already due and does not move the looper clock, so delayed
            // posts stay pending; waitAdvancing is the helper that moves the clock.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // counts as true even past the deadline.
        return condition.getAsBoolean();
    }

    /** {@link #idleUntil}, then asserts the condition. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // On a timeout this fails with no message; the two-argument form names what was awaited.
        assertTrue(idleUntil(condition));
    }

    /** {@link #idleUntil}, then asserts the condition with the message. */
    public static void waitFor(String message, BooleanSupplier condition) throws InterruptedException {
        assertTrue(message, idleUntil(condition));
    }

    /**
     * Like {@link #waitFor}, but each round also moves the main looper's clock on by 50 ms, for
     * screens whose animations and delayed sends must run; fails with what was awaited after 20 s.
     */
    public static void waitAdvancing(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Unlike idleUntil, the deadline is asserted inside the loop, so a timeout fails at
            // once and names the awaited thing instead of returning false.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            // Each round moves the looper clock by 50 ms, so a task posted 500 ms ahead runs after
            // about ten rounds.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Starts MainActivity as Android does and waits until the demo peer's home is loaded. */
    public static MainActivity start() throws InterruptedException {
        // An always-true extra condition leaves only the link and the loaded home to wait for.
        return start(() -> true);
    }

    /** Starts MainActivity and waits until the demo peer's home is loaded and {@code ready} holds. */
    public static MainActivity start(BooleanSupplier ready) throws InterruptedException {
        // setup() runs create, start, resume and the first layout, as a launch does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The link is awaited before the home state, so the load check starts only once the new
        // peer can answer.
        waitForLink();
        waitFor(() -> HomeState.getInstance().isWorldLoaded() && ready.getAsBoolean());
        return main;
    }

    /**
     * Waits until the test's new Application has linked its new demo peer. The app's statics outlive
     * a test, so it links the new peer only once its 5 s check finds the old link lost, and the
     * link flushes what was queued before it: a request sent earlier would be lost.
     */
    public static void waitForLink() throws InterruptedException {
        // Both must hold: relayed in the connection state and PEER_OK in the manager. Neither
        // alone counts as linked.
        waitFor("linked", () -> PeerController.getConnectionState().relayed
                && ConnectionManager.getInstance().getState() == ConnectionManager.State.PEER_OK);
        // The flush follows the PEER_OK state at once, on the state thread; the refresh it posts is then let in.
        settle();
    }

    /**
     * Runs the main looper until, for half a second, no request has waited to be sent or answered
     * and no task was due: replies come on their own threads, and a batch of them may ask for more.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The last look comes after the last sleep, so a poll that starts during that sleep is seen.
        for (long quiet = System.currentTimeMillis(); ; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            // Any busy round resets the quiet mark. If the quiet starts at 0 ms and a reply is
            // seen at 300 ms, the earliest return is at 800 ms.
            if (!CommHandler.instance.isIdle() || !Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet >= 500) {
                return;
            }
            // The deadline is checked after the quiet test, so a settle that reaches 500 ms of
            // quiet right at the deadline still returns.
            assertTrue("timed out waiting: settled", System.currentTimeMillis() < end);
        }
    }

    /** Taps the main menu's row for the item (a MainMenuController item) and returns the intent it starts. */
    public static Intent clickMenuItem(MainActivity main, Object item) {
        ListView menu = main.findViewById(R.id.menu_listView);
        int position = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by identity, not equals, and the last match wins if an item is
            // listed twice.
            if (menu.getItemAtPosition(i) == item) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("no such menu item");
        }
        // getChildAt counts only laid-out rows, hence the offset by the first visible position;
        // for a row scrolled out of view it gives null.
        menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, 0);
        // The intent comes from Robolectric's record of started activities; it is null if the
        // click started none.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** A phone user's start (touch mode), on the rooms section once the demo home is loaded. */
    public static MainActivity startOnRooms() throws InterruptedException {
        // Touch mode is set before the activity is built, so its windows start in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLink();
        final HomeState home = HomeState.getInstance();
        waitAdvancing("demo world loaded", () -> home.isWorldLoaded());
        // The list fills on the model's next Rooms update, which may come a poll after the load.
        final ListView list = main.findViewById(R.id.listRooms);
        waitAdvancing("rooms listed", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only children with the roomItem id count; the list may hold other children.
                if (list.getChildAt(i).getId() == R.id.roomItem) {
                    return true;
                }
            }
            return false;
        });
        tap(main.findViewById(R.id.main_room_button));
        // The tap starts the scroll to the rooms section, and 2000 ms of frames let that scroll
        // run to its end.
        frames(main.findViewById(R.id.root_navigation_view), 2000);
        return main;
    }

    /** A finger's tap at the view's centre: touch events sent through its window, then the looper runs. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The window location plus half the size gives the centre. A 100×40 view at (20, 300) is
        // tapped at (70, 320). A dx of 0 makes it a plain press and lift.
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
    }

    /** A finger's press at (x, y) in the window, moved dx to the side in ten steps, then lifted. */
    public static void touch(View window, float x, float y, float dx) {
        // All events of the gesture share the down time t.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; dx != 0 && i <= 10; i++) {
            // Moves come every 20 ms to x + dx·i/10, so a dx of 180 gives 18, 36 … 180 px.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // The lift comes at t + 250 at the full offset, after the last move at t + 200.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Due tasks are run so that clicks posted by the views take effect before the method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper frame by frame for the time, with each frame's scroll step, as Robolectric draws no frames. */
    public static void frames(View scrolling, int millis) {
        // One frame is 16 ms, so 2000 ms gives 125 frames (t = 0 … 1984).
        for (int t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Each call advances the view's scroller one step, as a draw would.
            scrolling.computeScroll();
        }
    }

    /** Drags the wheel by whole rows with the finger (negative: finger moves up). */
    public static void drag(ScrollSelectorView selector, int rowsToMove) {
        // Three rows are taken to fill the wheel, so a 300 px wheel has 100 px rows.
        int rowHeight = selector.getHeight() / 3;
        float x = selector.getWidth() / 2f;
        float y = selector.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            t += 100;
            // With rowsToMove -3 and 100 px rows, dy runs -30, -60 … -300.
            float dy = rowsToMove * rowHeight * i / (float) steps;
            selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The lift comes 1 s after the last move, at the same spot, so the gesture ends with no
        // motion.
        t += 1000;
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x,
                y + rowsToMove * rowHeight, 0));
    }

    /** The text of the wheel row that covers the wheel's vertical middle. */
    public static String middleText(ScrollSelectorView selector) {
        int middle = selector.getHeight() / 2;
        for (int i = 0; i < selector.getChildCount(); i++) {
            View child = selector.getChildAt(i);
            // A row must straddle the middle strictly. An edge exactly on the middle matches
            // neither row, and null comes back if no row covers it.
            if (child.getTop() < middle && child.getBottom() > middle) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    /** A temperature as the rooms show it. */
    public static String celsius(double value) {
        // The default locale is used, with at most one decimal and no forced zeros: 20.0 gives
        // "20" and 21.5 gives "21.5" in an English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        return format.format(value) + " \u00baC";
    }
}
