package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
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
import app.climate.Room;
import app.climate.ThermostatMode;
import app.home.PresenceMode;
import app.ui.MainMenuController;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.settings.AddNewLocationActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.cumulus.view.mainscreencircle.ScheduleCircleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The start: MainActivity as Android starts it, showing the demo peer's state on its home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ScheduleCircleView circle;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        circle = (ScheduleCircleView) activity.findViewById(R.id.schedule_circle);
        // Not asserted here: the tests check what they need of the loaded home.
        DemoApp.idleUntil(() -> HomeState.getInstance().isWorldLoaded());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void homeScreenShowsTheDemoPeersState() {
        HomeState home = HomeState.getInstance();
        assertTrue(home.isWorldLoaded());
        // Nothing is overridden on a fresh demo peer, so the circle follows the schedule's mode.
        assertEquals(ThermostatMode.AUTO, home.getOverrideState());
        PresenceMode expected;
        int centre;
        switch (home.getMode()) {
            case AtHome: expected = PresenceMode.AT_HOME; centre = R.string.iz_at_home; break;
            case Away: expected = PresenceMode.AWAY; centre = R.string.iz_away; break;
            default: expected = PresenceMode.ASLEEP; centre = R.string.iz_sleeping; break;
        }
        circle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(expected, circle.getState().getMode());
        assertEquals(activity.getString(centre), text(R.id.text_heating_time));
        assertEquals(home.getSystemInfo().getName() + " system", text(R.id.menu_textSelectedPeer));
        assertEquals(View.GONE, activity.findViewById(R.id.offline_banner).getVisibility());
        List<String> shown = texts((ListView) activity.findViewById(R.id.listRooms));
        assertEquals(9, home.getRooms().size());
        for (Object room : home.getRooms()) {
            String name = ((Room) room).getName();
            assertTrue(name + " in " + shown, shown.contains(name));
        }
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
        assertEquals(screens.size(), menu.getCount());
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertNotNull("item " + i, next);
            assertEquals(screens.get(item).getName(), next.getComponent().getClassName());
            if (item == MainMenuController.connectionItem) {
                assertTrue(next.hasExtra("ConnectionFailedCause"));
            }
        }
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
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
