/*
 * Exercises the alerts screen against the demo peer. The system info item opens it, and alarms are
 * injected into HomeState as a parsed GetAlarmsResponse. Rows are then checked for grouping,
 * expansion, acknowledgement and reuse. Since the peer's polling would overwrite injected alarms
 * with its empty list, each injecting test first stops SyncScheduler and lets pending requests
 * settle, and the reuse test restarts it at the end. The last test checks that opening the screen
 * for an unpaired serial keeps the connected peer.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.waitFor;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.climate.Alert;
import app.climate.HomeState;
import app.comm.CommHandler;
import app.comm.ConnectionManager;
import app.comm.PeerController;
import app.comm.SyncScheduler;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.comm.req.GetAlarmsResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    /**
     * Builds one alarm as the JSON the response parses; all alarms share room and node, and the id
     * also names the title and description text keys. The date is written with the response's own
     * format so it parses back.
     */
    private static JSONObject alarm(int id, String level, boolean isRead) throws Exception {
        return new JSONObject().put("id", id).put("level", level).put("room", "Kitchen")
                .put("node", "Thermostat 2").put("isRead", isRead)
                .put("titleTextId", "alarm_title_" + id).put("descriptionTextId", "alarm_text_" + id)
                .put("createdDate", GetAlarmsResponse.DATE_FORMAT.format(new Date()));
    }

    private static boolean isBold(TextView view) {
        // A null typeface counts as not bold; otherwise only the BOLD bit of the style is tested,
        // so BOLD_ITALIC counts as bold too.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void systemInfoItemOpensAlertsAndAlertIsAcknowledged() throws Exception {
        // The item is enabled by the demo peer's system info.
        MainActivity main = DemoApp.start(() -> MainMenuController.systemInfoItem.enabled);
        Intent started = DemoApp.clickMenuItem(main, MainMenuController.systemInfoItem);
        assertEquals(StatusActivity.class.getName(), started.getComponent().getClassName());

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, started).setup().get();
        ViewFlipper flipper = status.findViewById(R.id.status_root);
        // Child 1 is the empty page; child 0, checked after the injection, is the list.
        assertEquals("the demo peer reports no alarms", 1, flipper.getDisplayedChild());

        stopPollingAndSettle();
        GetAlarmsResponse reply = new GetAlarmsResponse(200, new JSONArray()
                .put(alarm(41, "Notice", false)).put(alarm(42, "Error", false))
                .put(alarm(43, "Warning", false)), false);
        // The three alarms arrive in the order Notice 41, Error 42, Warning 43, and the screen
        // regroups them by level.
        HomeState.getInstance().handleResponseSafely(reply);
        assertEquals(3, HomeState.getInstance().getAlertCount());

        // A new activity is needed because the first one has already chosen its empty page.
        status = Robolectric.buildActivity(StatusActivity.class, started).setup().get();
        flipper = status.findViewById(R.id.status_root);
        assertEquals(0, flipper.getDisplayedChild());
        ListView list = status.findViewById(R.id.status_list);
        // Measuring and laying out the list at 720 by 4000 px makes all six rows children at once,
        // so child index equals adapter position below.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        // Errors, warnings, notices: each under its own header.
        assertEquals(6, list.getCount());
        // Expected rows: 0 the errors header, 1 alarm 42, 2 the warnings header, 3 alarm 43, then
        // the notices header and alarm 41 at 4 and 5.
        assertEquals(status.getString(R.string.system_errors),
                ((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString());
        assertEquals(status.getString(R.string.system_warnings),
                ((TextView) list.getChildAt(2).findViewById(R.id.header)).getText().toString());
        Alert error = (Alert) list.getItemAtPosition(1);
        Alert warning = (Alert) list.getItemAtPosition(3);
        assertEquals(42, error.getCode());
        assertEquals(43, warning.getCode());

        // Opening an error only expands it; opening a warning acknowledges it on the controller.
        long enqueued = CommHandler.instance.getEnqueuedCount();
        View errorRow = list.getChildAt(1);
        errorRow.performClick();
        // An error stays unacknowledged after the click; only its details view opens.
        assertFalse(error.isAcknowledged());
        assertEquals(View.VISIBLE, errorRow.findViewById(R.id.details).getVisibility());

        View warningRow = list.getChildAt(3);
        TextView title = warningRow.findViewById(R.id.alert_title);
        assertTrue(isBold(title));
        warningRow.performClick();
        assertTrue(warning.isAcknowledged());
        // Only the growth of the enqueued count is checked, not the request itself.
        assertTrue("PATCH /api/alarms/43 queued", CommHandler.instance.getEnqueuedCount() > enqueued);
        // Laying out again rebinds the rows, so the title shows the acknowledged, non-bold state.
        list.layout(0, 0, 720, 4000);
        title = list.getChildAt(3).findViewById(R.id.alert_title);
        assertFalse(isBold(title));
    }

    /**
     * The demo peer answers every alarm poll with an empty list; this stops polling and lets the
     * requests in flight settle, so that an alarm reply given afterwards stays in HomeState.
     */
    private static void stopPollingAndSettle() throws InterruptedException {
        // Polling stops before the settle, so no new poll starts while the queue drains.
        SyncScheduler.INSTANCE.stop();
        DemoApp.settle();
    }

    /** An opened alert stays the only open one when its row is reused for another as the list scrolls. */
    @Test
    public void reusedRowShowsTheNextAlertClosed() throws Exception {
        DemoApp.start();
        stopPollingAndSettle();
        JSONArray alarms = new JSONArray();
        for (int id = 1; id <= 20; id++) {
            // Twenty alarms of one level are more than one screen holds, so scrolling has to
            // recycle rows.
            alarms.put(alarm(id, "Error", false));
        }
        HomeState.getInstance().handleResponseSafely(new GetAlarmsResponse(200, alarms, false));
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class)).setup().get();
        // Gives the list time to lay out its first rows before child 1, the first alarm below the
        // header, is taken.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ListView list = status.findViewById(R.id.status_list);
        View row = list.getChildAt(1);
        DemoApp.tap(row);
        // One second lets the expand animation finish.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, row.findViewById(R.id.details).getVisibility());

        // Scrolls half a row at a time, at most 40 times, and stops as soon as the same row object
        // is attached again for a later position.
        for (int i = 0; i < 40 && (row.getParent() != list || list.getPositionForView(row) == 1); i++) {
            list.scrollListBy(row.getHeight() / 2);
        }
        assertTrue("row reused", row.getParent() == list && list.getPositionForView(row) > 1);
        // The reused row shows its new alert closed and carries no flip animation over from the
        // expanded one.
        assertEquals(View.GONE, row.findViewById(R.id.details).getVisibility());
        assertNull(row.findViewById(R.id.flipIcon).getAnimation());
        // The other cases start from the demo peer's empty list, polled again.
        HomeState.getInstance().handleResponseSafely(new GetAlarmsResponse(200, new JSONArray(), false));
        SyncScheduler.INSTANCE.start();
    }

    @Test
    public void notificationFromUnknownSerialKeepsTheCurrentPeer() throws Exception {
        // Connects to the demo peer directly and waits for its home, without going through the
        // main menu.
        ConnectionManager.getInstance().connectToPeerId("DEMO_PEER_ID");
        waitFor(() -> HomeState.getInstance().isWorldLoaded());

        // The serial in the extras matches no pairing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class)
                .putExtra("ccSerialNumber", "SERIAL-NOT-PAIRED")
                .putExtra("notificationAlarmId", 7);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
        assertNotNull(status.findViewById(R.id.status_root));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // After a second of idling, both the selected and the connected peer must still be the
        // demo peer, with its home still loaded.
        assertEquals("DEMO_PEER_ID", PeerController.getSelectedPeerId());
        assertEquals("DEMO_PEER_ID", PeerController.getConnectedPeerId());
        assertTrue(HomeState.getInstance().isWorldLoaded());
    }
}
