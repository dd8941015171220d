package com.obronex.cumulus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.climate.Room;
import app.comm.CommHandler;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** The rooms section of the main screen, on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class RoomListTest {

    @Test
    public void listShowsDemoRoomsAndSendsAChangedTargetToThePeer() throws Exception {
        // A phone user taps: the window is in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final HomeState home = HomeState.getInstance();
        waitFor("demo world loaded", () -> home.isWorldLoaded());
        RootNavigationView navigation = activity.findViewById(R.id.root_navigation_view);
        navigation.navigateTo(RootNavigationView.Section.ROOMS, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        final ListView list = activity.findViewById(R.id.listRooms);

        // Every demo room has a row with its name and its current temperature.
        waitFor("rows match the model", () -> {
            Map<String, String> rows = rows(list);
            if (rows.size() != home.getRooms().size()) {
                return false;
            }
            for (Object o : home.getRooms()) {
                Room room = (Room) o;
                if (!celsius(room.getTemperature()).equals(rows.get(room.getName()))) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(9, rows(list).size());

        // Edit mode, drag the first room's wheel up three rows, accept.
        View row = firstRoomRow(list);
        final Room room = (Room) row.getTag();
        final int roomId = room.getId();
        final double before = room.getOffset();
        final ScrollSelectorView selector = row.findViewById(R.id.selectorTemp);
        assertEquals(celsius(before), middleText(selector));
        waitFor("no request pending", () -> !CommHandler.instance.hasMonitoredRequest());
        View edit = activity.findViewById(R.id.imageRoomsEdit);
        edit.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        drag(selector, before < 20 ? -3 : 3);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        final String chosen = middleText(selector);
        assertNotEquals(celsius(before), chosen);
        edit.performClick();

        // The demo peer's answer carries the new target into the model and back into the list.
        waitFor("model has the new target",
                () -> chosen.equals(celsius(home.getRoom(roomId).getOffset())));
        waitFor("list shows the new target", () -> {
            View r = firstRoomRow(list);
            return ((Room) r.getTag()).getId() == roomId
                    && chosen.equals(middleText((ScrollSelectorView) r.findViewById(R.id.selectorTemp)));
        });
    }

    /** Drags the wheel by whole rows with the finger (negative: finger moves up). */
    private static void drag(ScrollSelectorView selector, int rowsToMove) {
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

    private static View firstRoomRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == R.id.roomItem) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no room row shown");
    }

    /** Room name to temperature text, for each room row on screen. */
    private static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v.getId() == R.id.roomItem) {
                rows.put(((TextView) v.findViewById(R.id.textName)).getText().toString(),
                        ((TextView) v.findViewById(R.id.textValue)).getText().toString());
            }
        }
        return rows;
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
