/*
 * Opens the weekly schedule editors of a room and of an on/off device from their screens. Days are
 * edited by tapping the clock ring of an EditScheduleView, then saved and reopened to check what
 * the demo peer sends back. The main looper is paused, so the helpers pump it in 16 ms steps while
 * wall time passes to let editor animations run, and they poll conditions for up to 20 s. Ring
 * taps are computed from the view's size, which exists only after a draw. The last test builds a
 * lone day view outside any activity to check how taps add and cut entries.
 */
package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.Room;
import com.obronex.cumulus.R;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.IndividualRoomActivity;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.OnOffDeviceActivity;
import com.obronex.cumulus.view.EditScheduleView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The weekly editors of a room and of an on/off device, opened from their screens on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleEditorsTest {

    /**
     * Checks the condition, idles the main looper and sleeps 50 ms, until the condition holds or
     * 20 s pass. The last check decides the assertion, so a condition that turns true at the
     * deadline still passes.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        boolean held;
        for (long end = System.currentTimeMillis() + 20000; !(held = condition.getAsBoolean()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(held);
    }

    /** Lets the editor's animations run on the paused main looper. */
    private static void pump(long ms) throws Exception {
        // Each pass advances the looper 16 ms, about one frame, then sleeps 10 ms; 1500 ms of wall
        // time therefore runs many frames of animation.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the app once and returns a "None" room (DemoPeer resets "Living" schedules), once the test's new
     *  Application has linked its new DemoPeer: the link's loss closes editors. */
    private static Room noneRoom(int index) throws Exception {
        // The main activity is built only when no home is loaded yet, so repeated calls within one
        // test reuse it.
        if (!HomeState.getInstance().isWorldLoaded()) Robolectric.buildActivity(MainActivity.class).setup();
        DemoApp.waitForLink();
        waitFor(() -> HomeState.getInstance().isWorldLoaded());
        // Skips the rooms isLiving reports as true, then skips index more; with fewer rooms than
        // index plus one, get throws.
        return ((List<?>) HomeState.getInstance().getRooms()).stream().map(o -> (Room) o)
                .filter(r -> !r.isLiving()).skip(index).findFirst().get();
    }

    private static <T extends Activity> T screen(Class<T> cls, String key, int id) {
        // Builds the screen with the id under the given extra key: the room screen uses "id", the
        // device screen "item_id".
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, id)).setup().get();
    }

    /** Follows the editor intent a screen starts once the demo peer answered its GET. */
    private static <T extends Activity> T follow(Activity from, Class<T> editor) throws Exception {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it took, because getNextStartedActivity
        // removes it from the queue.
        waitFor(() -> (started[0] = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(editor.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(editor, started[0]).setup().get();
    }

    private static EditRoomScheduleActivity openRoomEditor(IndividualRoomActivity screen) throws Exception {
        // The click on the mode text starts the fetch; the editor intent appears only once the
        // peer answers.
        assertTrue(screen.findViewById(R.id.individual_room_mode_text).performClick());
        return follow(screen, EditRoomScheduleActivity.class);
    }

    /**
     * Scans every week row in the glass pane for the view of that weekday; in these tests 1 is
     * Tuesday, 2 Wednesday and 3 Thursday.
     */
    private static EditScheduleView day(Activity a, int weekday) {
        ViewGroup pane = a.findViewById(R.id.layout_glass_pane);
        for (int i = 0; i < pane.getChildCount(); i++) {
            ViewGroup week = (ViewGroup) pane.getChildAt(i);
            for (int j = 0; j < week.getChildCount(); j++) {
                EditScheduleView v = (EditScheduleView) week.getChildAt(j);
                if (v.getWeekDay() == weekday) return v;
            }
        }
        throw new AssertionError("no day " + weekday);
    }

    /**
     * The click puts the day into edit state, and 1.5 s lets its animation finish before any tap.
     */
    private static EditScheduleView editDay(Activity a, int weekday) throws Exception {
        EditScheduleView day = day(a, weekday);
        assertTrue(day.performClick());
        pump(1500);
        return day;
    }

    /** Taps the ring at a minute, {@code out} pixels outside it; the ring's geometry exists only after a draw. */
    private static void tap(EditScheduleView v, double minute, int out) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // The ring radius is 40% of the width plus out, and minutes run clockwise from the top. On
        // a 720 px view, minute 0 lands at (360, 72), and minute 1380, 15 degrees left of the top,
        // lands at about (285, 82).
        double r = (int) (v.getWidth() * 0.8 / 2) + out, a = minute / 1440.0 * 2 * Math.PI;
        float x = (float) (v.getWidth() / 2 + Math.sin(a) * r), y = (float) (v.getHeight() / 2 - Math.cos(a) * r);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean has(EditScheduleView day, OperatingMode mode, int start, int end) {
        // True when one entry of the mode covers the whole span, so a check for 0 to 60 also
        // matches an entry from 0 to 120.
        return day.getModeScheduleList().stream().anyMatch(m -> m.getMode() == mode && m.getStart() <= start && m.getEnd() >= end);
    }

    /** Adds 00:00-01:00 on Tuesday, copies Tuesday to Wednesday, saves, leaves; the reopened editor shows it. */
    private static void addCopySaveAndReopen(Callable<Activity> open, OperatingMode mode) throws Exception {
        Activity editor = open.call();
        // Tuesday must not already have the hour, or the check after reopening would prove
        // nothing.
        assertFalse(has(day(editor, 1), mode, 0, 60));
        tap(editDay(editor, 1), 0, 0);
        long t = SystemClock.uptimeMillis();
        // A touch at (5, 5) on the time labels, outside the ring, comes between the ring tap and
        // the Wednesday click.
        editor.findViewById(R.id.time_labels_container)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pump(1500);
        assertTrue(day(editor, 2).performClick());
        // Finish is sent as a menu item, and the 2 s pump lets the save round trip to the demo
        // peer.
        editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.schedule_menu_finish));
        pump(2000);
        // With the save done, back finishes without a dialog.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        Activity reopened = open.call();   // the screen fetches the schedule from the demo peer again
        assertTrue(has(day(reopened, 1), mode, 0, 60) && has(day(reopened, 2), mode, 0, 60));
        assertFalse(has(day(reopened, 3), mode, 0, 60));
        assertTrue(has(day(reopened, 3), mode, 360, 540));   // Thursday keeps its 06:00-09:00
    }

    @Test
    public void roomScheduleSavedFromTuesdayAndWednesdayComesBackFromTheDemoPeer() throws Exception {
        IndividualRoomActivity screen = screen(IndividualRoomActivity.class, "id", noneRoom(0).getId());
        addCopySaveAndReopen(() -> openRoomEditor(screen), OperatingMode.AtHome);
    }

    @Test
    public void deviceOnPeriodsSavedFromTuesdayAndWednesdayComeBackFromTheDemoPeer() throws Exception {
        noneRoom(0);
        int deviceId = ((app.climate.Zone) HomeState.getInstance().getOnOffDevices().get(0)).getId();
        OnOffDeviceActivity screen = screen(OnOffDeviceActivity.class, "item_id", deviceId);
        addCopySaveAndReopen(() -> {
            ListView list = screen.findViewById(R.id.on_off_device_detail_container);
            // Row 3 is inflated fresh from the adapter, so the click need not wait for layout.
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);   // the "Schedule" row
            return follow(screen, EditOnOffDeviceScheduleActivity.class);
        }, OperatingMode.On);
    }

    @Test
    public void leavingWithUnsavedEditsAsksAndDiscardRestoresTheDay() throws Exception {
        EditRoomScheduleActivity editor = openRoomEditor(screen(IndividualRoomActivity.class, "id", noneRoom(1).getId()));
        EditScheduleView thursday = editDay(editor, 3);
        tap(thursday, 180, 0);
        // A tap on the empty 03:00 slot gives a one-hour entry from minute 180 to 240.
        assertTrue(has(thursday, OperatingMode.AtHome, 180, 240));
        editor.onBackPressed();
        // Back with unsaved edits shows a dialog and keeps the editor open.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(editor.isFinishing());
        // The negative button discards, so the day loses both the entry and its changes flag.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(1500);
        assertFalse(thursday.hasChanges());
        assertFalse(has(thursday, OperatingMode.AtHome, 180, 240));
        editor.onBackPressed();   // nothing unsaved now: back leaves without asking
        assertTrue(editor.isFinishing());
    }

    /** Ring taps on a lone day view: a tap on an empty slot adds an hour, a tap inside an entry cuts it. */
    @Test
    public void splittingAt2330GivesTheHalfHourAndATapOnAnEntrysEndKeepsIt() {
        // Built for weekday 4 with no entries, outside any activity.
        EditScheduleView view = new EditScheduleView(RuntimeEnvironment.getApplication(), 4, new ArrayList());
        FrameLayout card = new FrameLayout(view.getContext()), mid = new FrameLayout(view.getContext()), in = new FrameLayout(view.getContext());
        card.addView(mid);
        mid.addView(in);
        in.addView(view);   // the view looks up its time labels three parents above
        // At 720 by 720 the ring radius is 288 px.
        view.layout(0, 0, 720, 720);
        view.setEditState(true);

        tap(view, 1380, 0);   // 23:00-24:00
        assertEquals("[1380-1440]", entries(view));
        tap(view, 1410, 0);   // cut at 23:30
        assertEquals("[1380-1410]", entries(view));
        tap(view, 480, 0);    // 08:00-09:00, then a tap whose nearest slot is its end, 09:00, yet too far for the handle
        // This tap is 29 px outside the ring; its nearest slot is the 09:00 end, yet the entry
        // stays as it is.
        tap(view, 553, 29);
        // Entries come out in the order they were made, not sorted by start.
        assertEquals("[1380-1410, 480-540]", entries(view));
    }

    private static String entries(EditScheduleView view) {
        // Formats each entry as start-end in minutes, in list order.
        return view.getModeScheduleList().stream().map(m -> m.getStart() + "-" + m.getEnd()).collect(java.util.stream.Collectors.toList()).toString();
    }
}
