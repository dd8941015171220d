/*
 * Drives the on/off device flow end to end on the demo peer. The main menu's schedule item opens
 * the device list, and a row there opens one device. Switching that device off on its screen
 * travels to the peer and comes back through HomeState. The private helpers find rows by predicate
 * and read them from the laid-out ListView, so each row lookup idles the main looper first. The
 * activity controllers are paused, stopped, restarted and resumed by hand in the platform's order,
 * which is what makes the list reload with the new state at the end.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.climate.HomeState;
import app.climate.Zone;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ui.notifications.NotificationItem;

@RunWith(RobolectricTestRunner.class)
public class OnOffDevicesTest {

    /**
     * Linear search over adapter positions where the first match wins, so with duplicate names the
     * earliest row is used; no match fails the test instead of returning -1.
     */
    private static int positionOf(ListView list, BooleanFunction match) {
        for (int i = 0; i < list.getCount(); i++) {
            if (match.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    private interface BooleanFunction {
        boolean test(Object item);
    }

    /**
     * Child views exist only for on-screen rows, so the adapter position is shifted by the first
     * visible position: position 5 with row 3 at the top is child 2, and an off-screen row gives
     * null.
     */
    private static View rowAt(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String subtitleOf(ListView list, String name) {
        int position = positionOf(list, item -> name.equals(((Zone) item).getName()));
        return ((TextView) rowAt(list, position).findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void scheduleItemListsDevicesAndSwitchesOneOff() throws Exception {
        // Start waits until the demo peer's three devices are in HomeState, so the list built
        // below is complete.
        MainActivity main = DemoApp.start(() -> HomeState.getInstance().getOnOffDevices().size() == 3);
        ShadowLooper.idleMainLooper();
        Intent started = DemoApp.clickMenuItem(main, MainMenuController.scheduleItem);
        assertEquals(OnOffDeviceListActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<OnOffDeviceListActivity> listController =
                Robolectric.buildActivity(OnOffDeviceListActivity.class, started).setup();
        OnOffDeviceListActivity listActivity = listController.get();
        assertEquals(0, ((ViewFlipper) listActivity.findViewById(R.id.root)).getDisplayedChild());
        ListView list = listActivity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Zone) list.getItemAtPosition(i)).getName());
        }
        // The order is asserted exactly as the adapter gives it.
        assertEquals(Arrays.asList("Towel Heater", "Outdoor Lights", "Pool Pump"), names);
        assertEquals("On", subtitleOf(list, "Outdoor Lights"));
        assertEquals("Scheduled (Off)", subtitleOf(list, "Pool Pump"));

        int lights = positionOf(list, item -> "Outdoor Lights".equals(((Zone) item).getName()));
        list.performItemClick(rowAt(list, lights), lights, 0);
        Intent deviceIntent = Shadows.shadowOf(listActivity).getNextStartedActivity();
        assertEquals(OnOffDeviceActivity.class.getName(), deviceIntent.getComponent().getClassName());
        // A missing extra yields -1, and every HomeState lookup by that id below would then fail.
        int deviceId = deviceIntent.getIntExtra("item_id", -1);
        // The list goes to the background as starting another activity would, so that restarting
        // it at the end runs its reload.
        listController.pause().stop();

        ActivityController<OnOffDeviceActivity> deviceController =
                Robolectric.buildActivity(OnOffDeviceActivity.class, deviceIntent).setup();
        ListView rows = deviceController.get().findViewById(R.id.on_off_device_detail_container);
        int off = positionOf(rows, item -> item instanceof NotificationItem
                && ((NotificationItem) item).getTitleResId() == R.string.on_off_device_detail_option_off);
        assertTrue(!((NotificationItem) rows.getItemAtPosition(off)).isChecked());
        rows.performItemClick(rowAt(rows, off), off, 0);

        // The demo peer takes the change and the next sync brings it back into HomeState and onto
        // the device screen.
        waitFor(() -> HomeState.getInstance().getOnOffDevice(deviceId).getPower() == Zone.Power.Off);
        // HomeState changes first and the row's checked state only after the screen rebinds, so
        // the two waits come in this order.
        waitFor(() -> ((NotificationItem) rows.getItemAtPosition(off)).isChecked());
        // Switching by hand also leaves the device under manual control.
        assertEquals(Zone.ControlMode.Manual, HomeState.getInstance().getOnOffDevice(deviceId).getControlMode());

        // Back to the list: the device screen reports OK as back finishes it, and the list reloads.
        deviceController.get().onBackPressed();
        // The result is read before destroy; back has already finished the activity and set it.
        int result = Shadows.shadowOf(deviceController.get()).getResultCode();
        deviceController.pause().stop().destroy();
        // Hands the result to the list as onActivityResult would, before the list restarts and
        // resumes.
        Shadows.shadowOf(listActivity).receiveResult(deviceIntent, result, null);
        listController.restart().resume();
        assertEquals("Off", subtitleOf(list, "Outdoor Lights"));
    }
}
