/*
 * Drives the main screen's room list under Robolectric and checks that a looping list over no
 * items stays empty. The first test waits until every room of the HomeState model has a row
 * showing its temperature. It then enters edit mode, drags the first room's wheel to a new value
 * and leaves edit mode. Finally it waits for that value to reach the model and to come back into
 * the list. Both helpers read only children whose id is roomItem, so any other kind of row in the
 * list is skipped.
 */
package com.obronex.cumulus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static com.obronex.cumulus.app.DemoApp.celsius;
import static com.obronex.cumulus.app.DemoApp.drag;
import static com.obronex.cumulus.app.DemoApp.middleText;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.climate.Room;
import app.comm.CommHandler;
import app.ui.CircularListAdapter;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The rooms section of the main screen, on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class RoomListTest {

    @Test
    public void listShowsDemoRoomsAndSendsAChangedTargetToThePeer() throws Exception {
        // A phone user taps: the window is in touch mode.
        MainActivity activity = DemoApp.startOnRooms();
        final HomeState home = HomeState.getInstance();
        final ListView list = activity.findViewById(R.id.listRooms);

        // Every demo room has a row with its name and its current temperature.
        DemoApp.waitAdvancing("rows match the model", () -> {
            Map<String, String> rows = rows(list);
            // A size mismatch makes the check false at once; since rows are keyed by name, two
            // rooms sharing a name also end here, because the map holds only one entry for them.
            if (rows.size() != home.getRooms().size()) {
                return false;
            }
            for (Object o : home.getRooms()) {
                Room room = (Room) o;
                // rows.get gives null for a room with no row on screen, and equals(null) is false,
                // so a room whose row is not yet bound keeps the wait going.
                if (!celsius(room.getTemperature()).equals(rows.get(room.getName()))) {
                    return false;
                }
            }
            return true;
        });
        // The wait above already tied the row count to the model, so this also pins the model to
        // nine rooms; all nine must be laid out at once, because rows counts only children on
        // screen.
        assertEquals(9, rows(list).size());

        // Edit mode, drag the first room's wheel up three rows, accept.
        View row = firstRoomRow(list);
        final Room room = (Room) row.getTag();
        final int roomId = room.getId();
        // The offset is the room's target, which the wheel's middle text must show before any
        // drag.
        final double before = room.getOffset();
        final ScrollSelectorView selector = row.findViewById(R.id.selectorTemp);
        assertEquals(celsius(before), middleText(selector));
        // Starting only with no monitored request pending keeps an earlier exchange from being
        // read as the answer to this edit.
        DemoApp.waitAdvancing("no request pending", () -> !CommHandler.instance.hasMonitoredRequest());
        View edit = activity.findViewById(R.id.imageRoomsEdit);
        DemoApp.tap(edit);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The sign of the three-row drag depends on whether the target is below 20: 18.5 drags -3
        // and 22 drags +3. Either way the wheel must land on a different value, as asserted below.
        drag(selector, before < 20 ? -3 : 3);
        // Idling the main looper lets the wheel settle before its middle text is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        final String chosen = middleText(selector);
        assertNotEquals(celsius(before), chosen);
        DemoApp.tap(edit);

        // The demo peer's answer carries the new target into the model and back into the list.
        DemoApp.waitAdvancing("model has the new target",
                () -> chosen.equals(celsius(home.getRoom(roomId).getOffset())));
        // The row is found again on every check, since the list can rebind or replace its views;
        // the id test makes sure the first room row still belongs to the edited room.
        DemoApp.waitAdvancing("list shows the new target", () -> {
            View r = firstRoomRow(list);
            return ((Room) r.getTag()).getId() == roomId
                    && chosen.equals(middleText((ScrollSelectorView) r.findViewById(R.id.selectorTemp)));
        });
    }

    /** A looping list over an adapter that has no items yet shows no rows. */
    @Test
    public void loopingListOverNoItemsShowsNoRows() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new CircularListAdapter(new ArrayAdapter<String>(
                RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1)));
        // A ListView creates child views only during layout, so it is measured and laid out at a
        // fixed 720 by 1000 size; without this, a child count of zero would prove nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        assertEquals(0, list.getChildCount());
    }

    /**
     * The first child with the roomItem id, whatever its position; when none is shown it throws
     * AssertionError instead of returning null.
     */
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
                // A later row with a name already seen overwrites the earlier entry.
                rows.put(((TextView) v.findViewById(R.id.textName)).getText().toString(),
                        ((TextView) v.findViewById(R.id.textValue)).getText().toString());
            }
        }
        return rows;
    }
}
