/*
 * Tests MainActivity against the demo peer. Each test gets a new activity from start(), which
 * waits for the home to load and then runs three seconds of looper time. The tests check that the
 * home screen shows the demo state, that each main menu row launches its screen, that swipes, taps
 * and back move the root navigation between its sections, and that the offline banner follows a
 * peer that stops answering. Methods run in name order, which puts the offline test last, because
 * it changes DemoPeer's static state.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.QuarterHourSlot;
import app.climate.Room;
import app.climate.ThermostatMode;
import app.comm.PeerController;
import app.home.PresenceMode;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.settings.AddNewLocationActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.mainscreencircle.ScheduleCircleView;

import demo.DemoPeer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The start: MainActivity as Android starts it, showing the demo peer's state on its home screen. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {

    /**
     * The fields are set again before every test, so no test sees another test's activity.
     */
    private MainActivity activity;
    private ScheduleCircleView circle;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        circle = (ScheduleCircleView) activity.findViewById(R.id.schedule_circle);
        // Not asserted here: the tests check what they need of the loaded home.
        DemoApp.idleUntil(() -> HomeState.getInstance().isWorldLoaded());
        // Three seconds of looper time after the load let delayed work and animations finish.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void homeScreenShowsTheDemoPeersState() {
        HomeState home = HomeState.getInstance();
        assertTrue(home.isWorldLoaded());
        assertTrue(PeerController.isUsingOfflineClient());
        assertEquals("Demo", home.getSystemInfo().getName());
        assertNotEquals(OperatingMode.Off, home.getMode());
        // Nothing is overridden on a fresh demo peer, so the circle follows the schedule's mode.
        assertEquals(ThermostatMode.AUTO, home.getOverrideState());
        PresenceMode expected;
        int centre;
        // The model's mode selects both the circle's presence mode and its centre text; any mode
        // other than AtHome and Away counts as asleep.
        switch (home.getMode()) {
            case AtHome: expected = PresenceMode.AT_HOME; centre = R.string.iz_at_home; break;
            case Away: expected = PresenceMode.AWAY; centre = R.string.iz_away; break;
            default: expected = PresenceMode.ASLEEP; centre = R.string.iz_sleeping; break;
        }
        // Robolectric draws nothing, so the circle is drawn once into a spare 100×100 bitmap
        // before its state is read.
        circle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(expected, circle.getState().getMode());
        assertEquals(activity.getString(centre), text(R.id.text_heating_time));
        assertEquals(home.getSystemInfo().getName() + " system", text(R.id.menu_textSelectedPeer));
        assertEquals(View.GONE, activity.findViewById(R.id.offline_banner).getVisibility());
        // The texts come from rows the adapter builds anew, so rows off screen count too.
        List<String> shown = texts((ListView) activity.findViewById(R.id.listRooms));
        assertEquals(9, home.getRooms().size());
        for (Object room : home.getRooms()) {
            String name = ((Room) room).getName();
            assertTrue(name + " in " + shown, shown.contains(name));
        }
        // The at-home bitmap marks each at-home interval's quarter hours, and no more.
        int quarters = 0;
        int marked = 0;
        for (Object slot : home.getAtHomeIntervals()) {
            // Each interval counts lengthMinutes / 15 quarter hours: 90 minutes gives 6, and a
            // remainder under 15 is dropped.
            quarters += ((QuarterHourSlot) slot).lengthMinutes / 15;
        }
        for (byte cell : home.getAtHomeBitmap()) {
            // The sum equals the number of marked cells only if every cell holds 0 or 1.
            marked += cell;
        }
        // A non-zero total keeps the check from passing on an empty schedule.
        assertNotEquals(0, quarters);
        assertEquals(quarters, marked);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        Map<Object, Class<?>> screens = new HashMap<Object, Class<?>>();
        screens.put(MainMenuController.homeItem, AddNewLocationActivity.class);
        screens.put(MainMenuController.systemInfoItem, StatusActivity.class);
        screens.put(MainMenuController.connectionItem, TroubleShootActivity.class);
        screens.put(MainMenuController.scheduleItem, OnOffDeviceListActivity.class);
        screens.put(MainMenuController.reportItem, SystemDebugActivity.class);
        screens.put(MainMenuController.aboutItem, SettingsActivity.class);
        ListView menu = (ListView) activity.findViewById(R.id.menu_listView);
        // On the demo peer the home item comes first, so every later item sits one place down.
        assertEquals(MainMenuController.homeItem, menu.getAdapter().getItem(0));
        // The map's size must equal the row count, so no row lacks an expected screen.
        assertEquals(screens.size(), menu.getCount());
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            // getView builds a fresh row for each click, so rows that are not laid out can still
            // be clicked.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertNotNull("item " + i, next);
            assertEquals(screens.get(item).getName(), next.getComponent().getClassName());
            if (item == MainMenuController.connectionItem) {
                // Only the connection screen is launched with the failure-cause extra.
                assertTrue(next.hasExtra("ConnectionFailedCause"));
            }
        }
    }

    @Test
    public void fingerMovesBetweenTheSections() throws Exception {
        RootNavigationView navigation = (RootNavigationView) activity.findViewById(R.id.root_navigation_view);
        // A positive offset for the circle section shows that the sections have their widths.
        DemoApp.waitAdvancing("sections laid out", () -> navigation.scrollXFor(RootNavigationView.Section.CIRCLE) > 0);
        // The first swipe right, from the circle to the menu; back returns to the circle.
        View window = activity.getWindow().getDecorView();
        // The swipe starts a quarter of the way across and moves half the window's width to the
        // right.
        DemoApp.touch(window, window.getWidth() / 4f, window.getHeight() / 2f, window.getWidth() / 2f);
        assertShown(navigation, RootNavigationView.Section.MENU);
        activity.onBackPressed();
        assertShown(navigation, RootNavigationView.Section.CIRCLE);
        DemoApp.tap(activity.findViewById(R.id.main_room_button));
        assertShown(navigation, RootNavigationView.Section.ROOMS);
        activity.onBackPressed();
        assertShown(navigation, RootNavigationView.Section.CIRCLE);
        DemoApp.tap(activity.findViewById(R.id.main_menu_button));
        assertShown(navigation, RootNavigationView.Section.MENU);
        DemoApp.tap(activity.findViewById(R.id.side_menu_button_back));
        assertShown(navigation, RootNavigationView.Section.CIRCLE);
    }

    /** Runs last of the class (by name): the demo peer's links and replies start over after it. */
    @Test
    public void offlineBannerShowsAtEachLossOfAControllerThatStopsAnsweringWithTheSettings() throws Exception {
        View banner = activity.findViewById(R.id.offline_banner);
        View settings = activity.findViewById(R.id.current_peer_settings_button);
        // A test's new Application brings a new demo peer, linked after one reported loss.
        DemoApp.waitAdvancing("linked", () -> PeerController.getConnectionState().relayed
                && banner.getVisibility() == View.GONE);
        assertFalse(settings.isShown());
        // closed is a private static field of DemoPeer and is set by reflection. The finally block
        // clears it, so later tests get a peer that answers.
        Field closed = DemoPeer.class.getDeclaredField("closed");
        closed.setAccessible(true);
        closed.set(null, true);   // the demo peer takes requests but answers none
        try {
            DemoApp.waitAdvancing("first loss", () -> banner.getVisibility() == View.VISIBLE);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            DemoApp.tap(settings);
            assertEquals(SettingsActivity.class.getName(),
                    Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // With the peer still closed, the banner must hide and then show again, once for each
            // loss.
            DemoApp.waitAdvancing("connected again", () -> banner.getVisibility() == View.GONE);
            DemoApp.waitAdvancing("second loss", () -> banner.getVisibility() == View.VISIBLE);
        } finally {
            closed.set(null, false);
        }
        // Once the peer answers again, the banner must hide for good before the next test starts.
        DemoApp.waitAdvancing("answering again", () -> banner.getVisibility() == View.GONE);
    }

    private static void assertShown(RootNavigationView navigation, RootNavigationView.Section section) {
        // Two seconds of frames let the scroll finish before the active section and the offset are
        // compared.
        DemoApp.frames(navigation, 2000);
        assertEquals(section, navigation.getActive());
        // The scroll must sit exactly on the section's offset, not part way there.
        assertEquals(navigation.scrollXFor(section), navigation.getScrollX());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Texts are gathered depth first in child order, empty ones included.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
