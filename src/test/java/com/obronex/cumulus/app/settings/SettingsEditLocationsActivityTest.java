/*
 * Drives the edit-locations screen under Robolectric, starting from the main activity and the
 * settings entry so the screen gets the same intent it gets in the app. The first test is one
 * sequence whose steps depend on each other: rename through the item dialog, a synthetic swipe
 * that removes the only row, undo from the popup, a second swipe, then pausing and stopping the
 * screen. After that it checks that first use starts and that no failure alert follows. State
 * carries between steps through the application preferences and PeerController's static selection
 * and pairings. The second test builds the removal-failure alert activity straight from its intent
 * extras.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.comm.PeerController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.AlertDialogActivity;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings → edit locations on the demo peer: the list, rename, swipe-to-remove with undo, first use. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditLocationsActivityTest {

    /**
     * Reads the name label of the first child row; the list must already be laid out with at least
     * one child, since getChildAt(0) is otherwise null.
     */
    private static String rowText(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.location_name)).getText().toString();
    }

    /** A finger drawn across the first row, left to right. */
    private static void swipeFirstRow(ListView list) {
        // Touch events use screen coordinates, so the list's on-screen origin is added to the
        // row's offset inside the list.
        int[] pos = new int[2];
        list.getLocationOnScreen(pos);
        View row = list.getChildAt(0);
        // The gesture runs along the row's vertical middle and starts 20 px in from the list's
        // left edge.
        float y = pos[1] + row.getTop() + row.getHeight() / 2f, x0 = pos[0] + 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves of 60 px, 20 ms apart, end 600 px right of the start after 200 ms, which
        // matches the ACTION_UP at t + 220 and x0 + 600; the steps give the list a run of motion
        // to track instead of one jump.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x0 + 600, y, 0));
        // Runs a second of main-looper time so posted work from the gesture finishes before the
        // caller counts adapter rows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Reuses AddNewLocationActivityTest's helpers to start the main activity and click the
     * edit-locations entry; the component check makes sure the click opened this screen before it
     * is built.
     */
    private static ActivityController<SettingsEditLocationsActivity> openFromTheStart() throws Exception {
        ActivityController<MainActivity> main = AddNewLocationActivityTest.start();
        Intent intent = AddNewLocationActivityTest.openFromSettings(main, R.string.settings_edit_locations);
        assertEquals(SettingsEditLocationsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsEditLocationsActivity> c = Robolectric.buildActivity(SettingsEditLocationsActivity.class, intent).setup();
        // Flushes work posted during setup so the list is filled before the caller reads it.
        ShadowLooper.idleMainLooper();
        return c;
    }

    @Test
    public void showsRenamesAndRemovesWithUndoAndTheLastRemovalOpensFirstUse() throws Exception {
        ActivityController<SettingsEditLocationsActivity> c = openFromTheStart();
        SettingsEditLocationsActivity a = c.get();
        ListView list = a.findViewById(R.id.location_list);
        String demo = a.getString(R.string.systemdemo);
        assertEquals(1, list.getAdapter().getCount());
        // The only row is the demo location, with the selected-location text appended after a
        // space.
        assertEquals(demo + " " + a.getString(R.string.location_text_selected), rowText(list));

        // rename: the dialog offers the shown name, Save stores the new one for the demo peer
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The row click opens the rename dialog, and its content view is the EditText itself,
        // which is why it can be cast directly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(demo, input.getText().toString());
        input.setText("Beach house");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new name is stored under "cclocalname." followed by the peer id, while the list
        // still holds one row.
        assertEquals("Beach house", CumulusApplication.getPreferences().getString("cclocalname.DEMO_PEER_ID", null));
        assertEquals(1, list.getAdapter().getCount());

        // swipe away, then undo from the popup
        swipeFirstRow(list);
        assertEquals(0, list.getAdapter().getCount());
        // The undo popup belongs to no dialog, so it is found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(a.getString(R.string.text_location_selected),
                ((TextView) popup.getContentView().findViewById(R.id.status_message)).getText().toString());
        popup.getContentView().findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        // Undo brings back both the row and the selected peer id, so PeerController was not yet
        // changed by the swipe.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("DEMO_PEER_ID", PeerController.getSelectedPeerId());

        // swipe away again and leave: the last location is gone and first use opens
        swipeFirstRow(list);
        // The removal is applied once the screen is paused and stopped. The assertions after
        // idling check that the popup is gone, first use starts with FLAG_ACTIVITY_CLEAR_TASK, and
        // selection, pairings and stored name are all cleared.
        c.pause().stop();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FirstUseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(PeerController.getSelectedPeerId());
        assertTrue(PeerController.getPairings().isEmpty());
        assertNull(CumulusApplication.getPreferences().getString("cclocalname.DEMO_PEER_ID", null));
        // The delete request went out while the demo peer was connected: its answer beats the 5 s alert.
        long end = System.currentTimeMillis() + 6000;
        // Six seconds of real time, idling the looper every 50 ms, give a pending 5 s failure
        // alert its chance to start an activity.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Nothing was started during the wait, so the removal-failure alert did not appear.
        assertNull(shadowOf(a).getNextStartedActivity());

        // first use leads to adding a location, and stays while nothing is paired
        ActivityController<FirstUseActivity> first = Robolectric.buildActivity(FirstUseActivity.class, next).setup();
        first.get().findViewById(R.id.first_use_add_button).performClick();
        Intent add = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(AddNewLocationActivity.class.getName(), add.getComponent().getClassName());
        // Cycles first use through stop and restart; with nothing paired it must neither start
        // another activity nor finish.
        first.pause().stop().restart().start().resume();
        assertNull(shadowOf(first.get()).getNextStartedActivity());
        assertFalse(first.get().isFinishing());
    }

    /** A removal that the controller doesn't answer: its alert shows alone, without a window behind it. */
    @Test
    public void removalTimeoutAlertShowsAlone() {
        // The title and message resources are passed as extras, as the removal timeout does, so
        // the alert activity runs with no locations screen behind it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class);
        intent.putExtra("AlertDialogActivity.TITLE_RES", R.string.delete_peer_fail_title);
        intent.putExtra("AlertDialogActivity.MESSAGE_RES", R.string.delete_peer_fail_message);
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
        // The window does not float and its background is not opaque, so the dialog is drawn over
        // a see-through activity.
        assertFalse(alert.getWindow().isFloating());
        assertTrue(alert.getWindow().getDecorView().getBackground().getOpacity() != PixelFormat.OPAQUE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(alert.getString(R.string.delete_peer_fail_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        // Dismissing the dialog finishes the activity.
        assertTrue(alert.isFinishing());
    }
}
