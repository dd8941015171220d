package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.climate.HomeState;
import app.climate.Room;
import app.comm.CommHandler;
import app.comm.DeviceApi;

import com.obronex.cumulus.R;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.ScrollSelectorView;

import java.text.NumberFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** The room screen, opened from the rooms list on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class IndividualRoomActivityTest {

    @Test
    public void setpointsAndManualSwitchReachThePeerAndTheScreenKeepsFollowingAfterRestart()
            throws Exception {
        // A phone user taps: the windows are in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final HomeState home = HomeState.getInstance();
        waitFor("demo world loaded", () -> home.isWorldLoaded());
        RootNavigationView navigation = main.findViewById(R.id.root_navigation_view);
        navigation.navigateTo(RootNavigationView.Section.ROOMS, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // A tap on a room row opens the room screen for that room.
        ListView list = main.findViewById(R.id.listRooms);
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (list.getChildAt(i).getId() == R.id.roomItem) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("no room row", row);
        final int roomId = ((Room) row.getTag()).getId();
        row.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(IndividualRoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(roomId, intent.getIntExtra("id", -1));
        ActivityController<IndividualRoomActivity> controller =
                Robolectric.buildActivity(IndividualRoomActivity.class, intent).setup();
        final IndividualRoomActivity screen = controller.get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse("room screen closed on a loaded model", screen.isFinishing());

        Room room = home.getRoom(roomId);
        assertEquals(room.getName(), screen.getTitle().toString());
        final ScrollSelectorView athome = screen.findViewById(R.id.individual_room_athome_selector);
        final ScrollSelectorView away = screen.findViewById(R.id.individual_room_away_selector);
        final Switch manual = screen.findViewById(R.id.individual_room_use_manual_switch);
        assertEquals(celsius(room.getSetpoint()), middleText(athome));
        assertEquals(celsius(room.getHeatDemand()), middleText(away));
        assertFalse(manual.isChecked());

        // At home up three rows: the value in the middle reaches the peer and comes back.
        final String athomeChosen = dragAndRead(athome, -3);
        assertNotEquals(celsius(room.getSetpoint()), athomeChosen);
        waitFor("at-home setpoint in the model",
                () -> athomeChosen.equals(celsius(home.getRoom(roomId).getSetpoint())));

        // Away down three rows.
        waitFor("no request pending", () -> !CommHandler.instance.hasMonitoredRequest());
        final String awayChosen = dragAndRead(away, 3);
        assertNotEquals(celsius(room.getHeatDemand()), awayChosen);
        waitFor("away setpoint in the model",
                () -> awayChosen.equals(celsius(home.getRoom(roomId).getHeatDemand())));
        waitFor("screen shows both setpoints",
                () -> athomeChosen.equals(middleText(athome)) && awayChosen.equals(middleText(away)));

        // The manual switch turns the room to manual on the peer.
        manual.performClick();
        assertTrue(manual.isChecked());
        waitFor("manual in the model",
                () -> "Manual".equals(home.getRoom(roomId).getDescription()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(manual.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.individual_room_manual).getVisibility());

        // After a stop and restart the screen still follows the model: a change made elsewhere
        // turns the switch back off.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(manual.isChecked());
        DeviceApi.setRoomName(home.getRoom(roomId), "Schedule");
        waitFor("switch follows the model after restart", () -> !manual.isChecked());
        assertEquals("Schedule", home.getRoom(roomId).getDescription());
    }

    /** Drags the wheel by rows (negative: finger moves up), lets it settle, returns the middle. */
    private static String dragAndRead(ScrollSelectorView selector, int rowsToMove) {
        int rowHeight = selector.getHeight() / 3;
        float x = selector.getWidth() / 2f;
        float y = selector.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            t += 100;
            float dy = rowsToMove * rowHeight * i / (float) steps;
            selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        t += 1000;
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x,
                y + rowsToMove * rowHeight, 0));
        String chosen = middleText(selector);
        // The screen sends the value 500 ms after the wheel stops.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return chosen;
    }

    /** The text of the wheel row that covers the wheel's vertical middle. */
    private static String middleText(ScrollSelectorView selector) {
        int middle = selector.getHeight() / 2;
        for (int i = 0; i < selector.getChildCount(); i++) {
            View child = selector.getChildAt(i);
            if (child.getTop() < middle && child.getBottom() > middle) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    private static String celsius(double value) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        return format.format(value) + " \u00baC";
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
