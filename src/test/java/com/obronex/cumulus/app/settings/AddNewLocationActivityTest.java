/*
 * Walks the add-location pairing wizard opened from the settings screen. Next and back move
 * through a start page, nine help steps and a code page. A code typed on the on-screen keypad is
 * sent for pairing, and a naming page stores the local name before the wizard finishes. Shared
 * helpers connect to the demo peer, open settings through the main menu's about item, and follow a
 * settings row by its title to its intent. The tests cover a pairing that succeeds with the demo
 * home, a local-network code that fails and returns to the demo peer, and the wizard's back,
 * empty-code and recreation rules.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obronex.cumulus.app.DemoApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.comm.ConnectionManager;
import app.comm.PeerController;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings → add location: the pairing wizard, with the code typed on its keypad, on the demo peer. */
@RunWith(RobolectricTestRunner.class)
public class AddNewLocationActivityTest {

    /**
     * The row is inflated from the adapter instead of taken from the laid-out list, so this works
     * before layout. The intent comes from the shadow, and is null if the click started nothing.
     */
    static Intent clickRow(Activity from, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(from).getNextStartedActivity();
    }

    static int rowWithTitle(Activity settings, int titleRes) {
        ListView list = settings.findViewById(R.id.settings_list);
        // Inflates each row in turn and compares its title with the resource string; the first
        // equal row wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (settings.getString(titleRes).equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no settings row " + settings.getString(titleRes));
    }

    /** The start, on the demo peer once its home has loaded and this test's new demo client is linked. */
    static ActivityController<MainActivity> start() throws Exception {
        ConnectionManager.getInstance().connectToPeerId("DEMO_PEER_ID");
        // Waits until the home is loaded, the connection is relayed and the manager reports
        // PEER_OK, so the wizard starts against a fully linked demo peer.
        waitFor(() -> HomeState.getInstance().isWorldLoaded() && PeerController.getConnectionState().relayed
                && ConnectionManager.getInstance().getState() == ConnectionManager.State.PEER_OK);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** From the start, opens settings and follows the given settings row to its screen's intent. */
    static Intent openFromSettings(ActivityController<MainActivity> main, int titleRes) throws Exception {
        ListView menu = main.get().findViewById(R.id.menu_listView);
        // The about item's position is found by identity; if the item is absent the position stays
        // -1 and is passed to the click below as it is.
        int about = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i) == MainMenuController.aboutItem) about = i;
        }
        Intent toSettings = clickRow(main.get(), menu, about);
        // The main activity is paused and stopped as opening settings would do, so tests can
        // restart it later.
        main.pause().stop();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        return clickRow(settings, list, rowWithTitle(settings, titleRes));
    }

    private static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling lets page changes posted by the click apply before the next check.
        ShadowLooper.idleMainLooper();
    }

    private static String header(Activity a) {
        TextView header = a.findViewById(R.id.locatecc_header);
        // Returns null when the current page has no header view, as on the code page.
        return header == null ? null : header.getText().toString();
    }

    @Test
    public void settingsAddLocationPairsACodeTypedOnTheKeypadWithTheDemoHome() throws Exception {
        ActivityController<MainActivity> main = start();
        Intent intent = openFromSettings(main, R.string.settings_add_location);
        assertEquals(AddNewLocationActivity.class.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(AddNewLocationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Button next = a.findViewById(R.id.wizard_next_button);
        // start page, then the nine steps that show where the code is found, then the code
        for (int step = 1; step <= 9; step++) {
            press(a, R.id.wizard_next_button);
            // Each press moves one step, and the first leaves the start page for "Step 1.".
            assertEquals("Step " + step + ".", header(a));
        }
        // The tenth press reaches the code page, where next becomes the pair button.
        press(a, R.id.wizard_next_button);
        EditText code = a.findViewById(R.id.entercode_edit);
        assertNotNull(code);
        assertEquals(a.getString(R.string.wizard_pair), next.getText().toString());
        // Typed in order: 1, 2, 3, then a 0 that backspace removes, then 4, leaving 1234.
        int[] keys = {R.id.num_key_q, R.id.num_key_w, R.id.num_key_e, R.id.num_key_dot, R.id.num_key_backspace, R.id.num_key_r};
        for (int key : keys) a.findViewById(key).performClick();
        assertEquals("1234", code.getText().toString());
        // Enter sends the code; the page switches to connecting at once and hides next.
        press(a, R.id.num_key_enter);
        assertNull("connecting page", a.findViewById(R.id.entercode_edit));
        assertEquals(View.INVISIBLE, next.getVisibility());

        // Pairing is done once the naming page with its name field appears.
        waitFor(() -> a.findViewById(R.id.ccname_edit) != null);
        EditText name = a.findViewById(R.id.ccname_edit);
        assertEquals("DEMO_PEER_ID", PeerController.getSelectedPeerId());
        assertEquals(a.getString(R.string.systemdemo), name.getText().toString());
        name.setText("Beach house");
        press(a, R.id.wizard_next_button);
        // The name is kept in preferences under cclocalname. followed by the peer id.
        assertEquals("Beach house", CumulusApplication.getPreferences().getString("cclocalname.DEMO_PEER_ID", null));
        assertEquals(a.getString(R.string.done), next.getText().toString());
        press(a, R.id.wizard_next_button);
        assertTrue(a.isFinishing());

        // back at the start, the app shows the paired demo home
        assertEquals(1, PeerController.getPairings().size());
        // Restarting main after the wizard shows the newly paired home's name in the menu header.
        main.restart().start().resume();
        waitFor(() -> HomeState.getInstance().isWorldLoaded());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(HomeState.getInstance().getSystemInfo().getName() + " system",
                ((TextView) main.get().findViewById(R.id.menu_textSelectedPeer)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void leavingAFailedLocalNetworkPairingReturnsToTheDemoHome() throws Exception {
        ActivityController<MainActivity> main = start();
        Activity a = Robolectric.buildActivity(AddNewLocationActivity.class,
                openFromSettings(main, R.string.settings_add_location)).setup().get();
        ShadowLooper.idleMainLooper();
        // Ten taps cover the start page and the nine steps, landing on the code page.
        for (int step = 0; step <= 9; step++) DemoApp.tap(a.findViewById(R.id.wizard_next_button));
        // 0000 1: a code for a controller on the local network, where none is found
        int[] keys = {R.id.num_key_dot, R.id.num_key_dot, R.id.num_key_dot, R.id.num_key_dot, R.id.num_key_q, R.id.num_key_enter};
        for (int key : keys) DemoApp.tap(a.findViewById(key));
        Button back = a.findViewById(R.id.wizard_back_button);
        // The back button turning into try again marks the failed search.
        waitFor(() -> a.getString(R.string.wizard_try_again).equals(back.getText().toString()));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        main.restart().start().resume();
        // Leaving the failed pairing reconnects to the demo peer.
        waitFor(() -> "DEMO_PEER_ID".equals(PeerController.getConnectedPeerId()));
    }

    @Test
    public void backAndEmptyCodeKeepTheWizardOnItsWayAndRecreationKeepsThePage() throws Exception {
        // Built with no intent and no demo connection, because only page navigation is tested.
        ActivityController<AddNewLocationActivity> c = Robolectric.buildActivity(AddNewLocationActivity.class).setup();
        Activity a = c.get();
        ShadowLooper.idleMainLooper();
        // no way back from the start page
        assertEquals(View.INVISIBLE, a.findViewById(R.id.wizard_back_button).getVisibility());
        press(a, R.id.wizard_next_button);
        press(a, R.id.wizard_next_button);
        assertEquals("Step 2.", header(a));
        press(a, R.id.wizard_back_button);
        assertEquals("Step 1.", header(a));
        // From Step 1, eight presses reach Step 9 and the ninth opens the code page.
        for (int i = 0; i < 9; i++) press(a, R.id.wizard_next_button);
        // an empty code is not sent: the code page stays
        press(a, R.id.wizard_next_button);
        assertNotNull(a.findViewById(R.id.entercode_edit));
        press(a, R.id.wizard_back_button);
        assertEquals("Step 9.", header(a));
        // This returns to the code page before the recreation.
        press(a, R.id.wizard_next_button);

        // turned or recreated, the wizard stays on the code page and the keypad still types into it
        c.recreate();
        ShadowLooper.idleMainLooper();
        // Recreation gives a new activity, so its views are looked up again.
        a = c.get();
        EditText code = a.findViewById(R.id.entercode_edit);
        assertNotNull(code);
        assertEquals(a.getString(R.string.wizard_pair), ((Button) a.findViewById(R.id.wizard_next_button)).getText().toString());
        a.findViewById(R.id.num_key_q).performClick();
        // The keypad stays wired to the new code field.
        assertEquals("1", code.getText().toString());
        press(a, R.id.wizard_back_button);
        assertEquals("Step 9.", header(a));
    }
}
