/*
 * Exercises the settings screens reached from the main menu's About item with the demo peer
 * running. Each test goes through openSettings and clickRow, so the activity under test is built
 * from the intent the list row really starts. The vacation-temperature tests share the HomeState
 * singleton and CommHandler's queue. One drags the ScrollSelectorView and waits for the demo
 * peer's reply to reach the model. The other resets the model before the screen is built and
 * checks that nothing new is enqueued. The remaining tests cover the stored notification level,
 * the licence screens and the terms link.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.climate.HomeState;
import app.comm.CommHandler;
import app.ui.MainMenuController;
import app.ui.RoomSelectorAdapter;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.view.ScrollSelectorView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens, each reached from the main menu's About item on the demo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreensTest {

    /** Starts the app on the demo peer and follows the menu's About item to the settings list. */
    static Activity openSettings() throws Exception {
        // The start condition waits until temperature settings have been read, so the settings
        // screens have a model to show.
        MainActivity main = DemoApp.start(() -> HomeState.getInstance().getTemperatureSettings() != null);
        Intent intent = DemoApp.clickMenuItem(main, MainMenuController.aboutItem);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Clicks the settings entry (not header) titled titleRes and returns the intent it starts. */
    static Intent clickRow(Activity settings, int titleRes) {
        ListView list = settings.findViewById(R.id.settings_list);
        // Walks rows by adapter position, skipping headers and matching title resource ids rather
        // than text; the view for the click is taken fresh from the adapter, so the row need not
        // be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsActivity.SettingItem item = (SettingsActivity.SettingItem) list.getAdapter().getItem(i);
            if (!SettingsActivity.SettingItem.isHeader(item)
                    && SettingsActivity.SettingItem.getTitleResId(item) == titleRes) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return Shadows.shadowOf(settings).getNextStartedActivity();
            }
        }
        // Throwing here makes a missing row fail at the lookup instead of later on a null intent.
        throw new AssertionError("no row " + settings.getString(titleRes));
    }

    /**
     * Builds the vacation screen, flushes posted work and rejects a screen that finished itself
     * during setup.
     */
    static SettingsEditTemperatureActivity openTemperature() throws Exception {
        // A finger opens the screen, so the window is in touch mode, as on a phone.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Intent intent = clickRow(openSettings(), R.string.settings_vacation_temperature);
        SettingsEditTemperatureActivity screen =
                Robolectric.buildActivity(SettingsEditTemperatureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        return screen;
    }

    static Double shown(ScrollSelectorView selector) {
        // Reads the value the wheel shows by asking its adapter for the item at the selected
        // position.
        return ((RoomSelectorAdapter) selector.getAdapter()).getItem(selector.getSelectedPosition());
    }

    @Test
    public void vacationTemperatureIsSentAndComesBackFromTheDemoPeer() throws Exception {
        HomeState home = HomeState.getInstance();
        SettingsEditTemperatureActivity screen = openTemperature();
        ScrollSelectorView selector = screen.findViewById(R.id.temperature_selector);
        double before = home.getTemperatureSettings().vacationTemperature.setpoint;
        assertEquals(before, shown(selector), 0.01);

        // The finger drags the wheel two rows; polls that come meanwhile leave it where it is.
        DemoApp.drag(selector, before < 20 ? -2 : 2);
        // Lets the wheel settle before its position is read as the target.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        final double target = shown(selector);
        assertNotEquals(before, target, 0.01);

        // Waits, advancing time, until the model holds the dragged value, which arrives only after
        // the value is sent to the demo peer and read back; the last check shows later polls did
        // not move the wheel.
        DemoApp.waitAdvancing("the model has " + target + ", not " + before,
                () -> home.getTemperatureSettings().vacationTemperature.setpoint == target);
        assertFalse(screen.isFinishing());
        assertEquals(target, shown(selector), 0.01);
    }

    @Test
    public void screenOpenedBeforeTheModelHasLoadedClosesWithoutSending() throws Exception {
        Intent intent = clickRow(openSettings(), R.string.settings_vacation_temperature);
        // The model is dropped, as on a peer change; polling stops until it is loaded again.
        DemoApp.settle();
        HomeState.getInstance().resetState();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long enqueued = CommHandler.instance.getEnqueuedCount();

        SettingsEditTemperatureActivity screen =
                Robolectric.buildActivity(SettingsEditTemperatureActivity.class, intent).setup().get();

        // With no temperature settings in the model the screen finishes during setup, and another
        // second of idling leaves the enqueued count unchanged.
        assertTrue(screen.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(enqueued, CommHandler.instance.getEnqueuedCount());
    }

    @Test
    public void notificationLevelIsChangedAndKept() throws Exception {
        // The notifications screen is reached from the row titled with the notifications_all
        // string.
        Intent intent = clickRow(openSettings(), R.string.notifications_all);
        assertEquals(NotificationsSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.notifications_list);
        // Row 1 is "Errors only", under the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        // The choice is stored under notification_alarm_level; "all" is only the fallback passed
        // to getString when nothing is stored.
        assertEquals("errors", CumulusApplication.getPreferences().getString("notification_alarm_level", "all"));

        // A second instance reads the stored level back, so row 1 is checked and row 3 is not.
        Activity again = Robolectric.buildActivity(NotificationsSettingsActivity.class, intent).setup().get();
        ListView list2 = again.findViewById(R.id.notifications_list);
        assertTrue(((ui.notifications.NotificationItem) list2.getAdapter().getItem(1)).isChecked());
        assertFalse(((ui.notifications.NotificationItem) list2.getAdapter().getItem(3)).isChecked());
    }

    @Test
    public void eulaAndLicencesOpen() throws Exception {
        Intent intent = clickRow(openSettings(), R.string.settings_eula);
        Activity eula = Robolectric.buildActivity(DisplayEulaActivity.class, intent).setup().get();
        // The EULA text is expected as the first child of the view that holds the OSS licences
        // button.
        android.view.ViewGroup column = (android.view.ViewGroup) eula.findViewById(R.id.eula_oss_licenses_button).getParent();
        assertEquals(eula.getString(R.string.eula_text), ((android.widget.TextView) column.getChildAt(0)).getText().toString());
        eula.findViewById(R.id.eula_oss_licenses_button).performClick();
        Intent next = Shadows.shadowOf(eula).getNextStartedActivity();
        assertEquals(DisplayOSSLicensesActivity.class.getName(), next.getComponent().getClassName());
        Activity oss = Robolectric.buildActivity(DisplayOSSLicensesActivity.class, next).setup().get();
        ListView list = oss.findViewById(R.id.oss_licenses_list);
        // The licences list has one row per entry of the oss_licenses array, and the next check
        // keeps an empty array from passing.
        assertEquals(oss.getResources().getStringArray(R.array.oss_licenses).length, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void termsRowSendsAViewIntent() throws Exception {
        Intent intent = clickRow(openSettings(), R.string.settings_terms);
        // The terms row starts a VIEW intent whose https URI carries a culture query parameter of
        // "en".
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNotNull(intent.getData());
        assertEquals("https", intent.getData().getScheme());
        assertEquals("en", intent.getData().getQueryParameter("culture"));
    }
}
