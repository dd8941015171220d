/*
 * Tests the room screen against the demo peer. The screen is opened from a row of the rooms list,
 * and its wheels and switch are checked against the model. Both setpoint wheels and the manual
 * switch are then changed, and each change must come back from the peer. Last, the screen is
 * stopped and restarted and must still follow a change made through DeviceApi. dragAndRead
 * performs one wheel drag and lets the screen's delayed send run.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.celsius;
import static com.obronex.cumulus.app.DemoApp.middleText;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import app.climate.HomeState;
import app.climate.Room;
import app.comm.CommHandler;
import app.comm.DeviceApi;

import com.obronex.cumulus.R;
import com.obronex.cumulus.view.ScrollSelectorView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The room screen, opened from the rooms list on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class IndividualRoomActivityTest {

    @Test
    public void setpointsAndManualSwitchReachThePeerAndTheScreenKeepsFollowingAfterRestart()
            throws Exception {
        // A phone user taps: the windows are in touch mode.
        MainActivity main = DemoApp.startOnRooms();
        final HomeState home = HomeState.getInstance();

        // A tap on a room row opens the room screen for that room.
        ListView list = main.findViewById(R.id.listRooms);
        View row = null;
        // The first room row is taken; other children of the list are skipped by id.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (list.getChildAt(i).getId() == R.id.roomItem) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("no room row", row);
        // The row's tag holds its Room, and that id must reach the intent as the "id" extra.
        final int roomId = ((Room) row.getTag()).getId();
        // The tap goes through the window to the name text inside the row, as a finger's would.
        DemoApp.tap(row.findViewById(R.id.textName));
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(IndividualRoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(roomId, intent.getIntExtra("id", -1));
        ActivityController<IndividualRoomActivity> controller =
                Robolectric.buildActivity(IndividualRoomActivity.class, intent).setup();
        final IndividualRoomActivity screen = controller.get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The screen must not have closed itself on start.
        assertFalse("room screen closed on a loaded model", screen.isFinishing());

        Room room = home.getRoom(roomId);
        assertEquals(room.getName(), screen.getTitle().toString());
        final ScrollSelectorView athome = screen.findViewById(R.id.individual_room_athome_selector);
        final ScrollSelectorView away = screen.findViewById(R.id.individual_room_away_selector);
        final Switch manual = screen.findViewById(R.id.individual_room_use_manual_switch);
        // The at-home wheel pairs with getSetpoint and the away wheel with getHeatDemand, the same
        // pairs that the later waits use.
        assertEquals(celsius(room.getSetpoint()), middleText(athome));
        assertEquals(celsius(room.getHeatDemand()), middleText(away));
        assertFalse(manual.isChecked());

        // At home up three rows: the value in the middle reaches the peer and comes back.
        final String athomeChosen = dragAndRead(athome, -3);
        // The chosen row must differ from the start value, or the wait below could pass with
        // nothing sent.
        assertNotEquals(celsius(room.getSetpoint()), athomeChosen);
        DemoApp.waitAdvancing("at-home setpoint in the model",
                () -> athomeChosen.equals(celsius(home.getRoom(roomId).getSetpoint())));

        // Away down three rows.
        DemoApp.waitAdvancing("no request pending", () -> !CommHandler.instance.hasMonitoredRequest());
        final String awayChosen = dragAndRead(away, 3);
        assertNotEquals(celsius(room.getHeatDemand()), awayChosen);
        DemoApp.waitAdvancing("away setpoint in the model",
                () -> awayChosen.equals(celsius(home.getRoom(roomId).getHeatDemand())));
        // Both wheels must show the values the model now holds, not only the model.
        DemoApp.waitAdvancing("screen shows both setpoints",
                () -> athomeChosen.equals(middleText(athome)) && awayChosen.equals(middleText(away)));

        // The manual switch turns the room to manual on the peer.
        manual.performClick();
        assertTrue(manual.isChecked());
        DemoApp.waitAdvancing("manual in the model",
                () -> "Manual".equals(home.getRoom(roomId).getDescription()));
        // After the model shows Manual, one more second of looper time checks that no later
        // refresh turns the switch back off.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(manual.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.individual_room_manual).getVisibility());

        // After a stop and restart the screen still follows the model: a change made elsewhere
        // turns the switch back off.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(manual.isChecked());
        // The change is made through DeviceApi, not the screen, so only the model's update can
        // turn the switch off.
        DeviceApi.setRoomName(home.getRoom(roomId), "Schedule");
        DemoApp.waitAdvancing("switch follows the model after restart", () -> !manual.isChecked());
        assertEquals("Schedule", home.getRoom(roomId).getDescription());
    }

    /** Drags the wheel by rows (negative: finger moves up), lets it settle, returns the middle. */
    private static String dragAndRead(ScrollSelectorView selector, int rowsToMove) {
        DemoApp.drag(selector, rowsToMove);
        // The value is read before the delayed send runs, so it is the row the wheel stopped on.
        String chosen = middleText(selector);
        // The screen sends the value 500 ms after the wheel stops.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // Callers compare this text with the model through celsius once the peer has replied.
        return chosen;
    }
}
