/*
 * Drives the demo app's main screen under Robolectric. Taps go through DemoApp.tap, the main
 * looper is idled for fixed spans so that posted UI work runs, and waitFor blocks until HomeState
 * reflects the demo peer's reply. Each test opens a panel, sets a mode and checks both HomeState
 * and what the circle draws. It then cancels and checks that the circle follows the schedule
 * again. The circle's mode is read only after forcing a draw, because that is when the circle
 * picks up new state.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.ScheduleEntry;
import app.climate.ThermostatMode;
import app.comm.FormatUtils;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.DemoApp;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.view.mainscreencircle.ScheduleCircleView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home circle's three mode panels, from the start on the demo peer: each sets its mode on the
 * controller, the circle shows the controller's answer, and cancelling returns to the schedule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModePanelsTest {
    private MainActivity activity;
    private ScheduleCircleView circle;

    @Before
    public void start() throws Exception {
        activity = DemoApp.start();
        circle = (ScheduleCircleView) activity.findViewById(R.id.schedule_circle);
        // Each test starts in AUTO with the circle matching the schedule, so later asserts see
        // only what the panels changed.
        settle();
        assertEquals(ThermostatMode.AUTO, HomeState.getInstance().getOverrideState());
        assertEquals(scheduleMode(), circleMode());
    }

    @Test
    public void autoPanelSetsAtHomeForTheChosenRoomsOnly() throws Exception {
        click(R.id.btn_auto);
        // Back closes the panel without sending anything; the panel then opens again.
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_overlay).getVisibility());
        click(R.id.btn_auto);
        click(R.id.panel_button1);
        View confirm = activity.findViewById(R.id.position_confirm);
        ListView list = (ListView) activity.findViewById(R.id.schedule_select_list);
        // One row per room. Rows 0 and 1 are read as laid-out children, so the demo home needs at
        // least two rooms.
        assertEquals(HomeState.getInstance().getRooms().size(), list.getCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // With no room chosen the confirm button is off.
        assertFalse(confirm.isEnabled());
        DemoApp.tap(first);
        assertTrue(confirm.isEnabled());
        DemoApp.tap(first);
        assertFalse(confirm.isEnabled());
        // Choosing and unchoosing rooms sends nothing: the override is still AUTO.
        assertEquals(ThermostatMode.AUTO, HomeState.getInstance().getOverrideState());

        DemoApp.tap(first);
        DemoApp.tap(second);
        DemoApp.tap(confirm);
        // waitFor waits for the peer's answer to appear in HomeState, and settle then lets the UI
        // redraw before the circle is read.
        waitFor(() -> HomeState.getInstance().getOverrideState() == ThermostatMode.AT_HOME_OVERRIDE);
        settle();
        assertEquals(PresenceMode.AT_HOME, circleMode());
        assertEquals(activity.getString(R.string.iz_at_home), text(R.id.text_heating_time));

        // Tapping auto again while at home offers only the way back to the schedule.
        click(R.id.btn_auto);
        click(R.id.panel_button1);
        waitFor(() -> HomeState.getInstance().getOverrideState() == ThermostatMode.AUTO);
        settle();
        assertEquals(scheduleMode(), circleMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_overlay).getVisibility());
    }

    @Test
    public void pausePanelPausesForSixtyMinutes() throws Exception {
        click(R.id.btn_boost);
        click(R.id.panel_button2);
        waitFor(() -> HomeState.getInstance().getOverrideState() == ThermostatMode.PAUSE);
        settle();
        assertEquals(PresenceMode.PAUSE, circleMode());
        TextView minutes = (TextView) activity.findViewById(R.id.text_pause_time);
        assertEquals(View.VISIBLE, minutes.getVisibility());
        // The countdown may already have dropped a minute by the time it is read, so both 59 and
        // 60 pass; the text is the failure message.
        assertTrue(minutes.getText().toString(), minutes.getText().toString().matches("59|60"));

        click(R.id.btn_boost);
        click(R.id.panel_button1);
        waitFor(() -> HomeState.getInstance().getOverrideState() == ThermostatMode.AUTO);
        settle();
        assertEquals(scheduleMode(), circleMode());
        // isShown is false once the view or any ancestor is hidden.
        assertFalse(minutes.isShown());
    }

    @Test
    public void awayPanelPlansTheVacationBetweenThePickedDays() throws Exception {
        click(R.id.btn_away);
        click(R.id.panel_button2);
        DatePicker first = (DatePicker) activity.findViewById(R.id.vacation_start_picker);
        DatePicker last = (DatePicker) activity.findViewById(R.id.vacation_end_picker);
        View confirm = activity.findViewById(R.id.vacation_confirm);
        // The buttons show whole below the pickers.
        Rect shown = new Rect();
        // The visible rect's height equals the view's height only when none of the button is
        // clipped.
        assertTrue(confirm.getGlobalVisibleRect(shown) && shown.height() == confirm.getHeight());
        // Days are counted in the home's time zone from the corrected clock. The last day is set
        // to today+3, and a first day of today+4 disables confirm. A first day of today+2 then
        // enables it, giving a two-day vacation.
        Calendar day = Calendar.getInstance(HomeState.getInstance().getTimeZone());
        day.setTimeInMillis(HomeState.getInstance().getCorrectedTime());
        day.add(Calendar.DAY_OF_MONTH, 3);
        last.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, 1);
        // A last day before the first can't be confirmed.
        first.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertFalse(confirm.isEnabled());
        day.add(Calendar.DAY_OF_MONTH, -2);
        first.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertTrue(confirm.isEnabled());
        click(R.id.vacation_confirm);
        waitFor(() -> HomeState.getInstance().hasVacation());
        settle();

        // Takes the last Vacation entry found among the overrides.
        ScheduleEntry vacation = null;
        for (Object o : HomeState.getInstance().getOverrides()) {
            if (((ScheduleEntry) o).getMode() == OperatingMode.Vacation) {
                vacation = (ScheduleEntry) o;
            }
        }
        // From midnight starting the first day to the last second of the last day.
        Calendar start = Calendar.getInstance(HomeState.getInstance().getTimeZone());
        // clear() zeroes the time fields, so the start is midnight of the first picked day,
        // today+2.
        start.clear();
        start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals(start.getTime(), vacation.getStart());
        // Two days on, minus one second: today+4 at 00:00:00 less 1 s is 23:59:59 on today+3, the
        // end of the picked last day.
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.add(Calendar.SECOND, -1);
        assertEquals(start.getTime(), vacation.getEnd());
        // The centre shows the picked days, first day on the first line.
        DateFormat format = FormatUtils.getDateFormat(activity);
        // Two lines, formatted with the app's date format.
        String[] dates = text(R.id.text_heating_time).split("\n");
        assertEquals(2, dates.length);
        assertEquals(format.format(vacation.getStart()), dates[0]);
        assertEquals(format.format(vacation.getEnd()), dates[1]);

        click(R.id.btn_away);
        click(R.id.panel_button1);
        waitFor(() -> !HomeState.getInstance().hasVacation());
        settle();
        assertEquals(scheduleMode(), circleMode());
        // Cancelling also restores the schedule mode's caption in the centre.
        assertEquals(centreText(), text(R.id.text_heating_time));
    }

    /** The circle takes its state when drawn, as Android does on the next frame. */
    private PresenceMode circleMode() {
        // A 100 by 100 bitmap is enough, since the draw only serves to make the view take its
        // latest state.
        circle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return circle.getState().getMode();
    }

    /** The circle's mode, and its centre text, for the schedule's mode now. */
    private static PresenceMode scheduleMode() {
        OperatingMode mode = HomeState.getInstance().getMode();
        // AtHome and Away map directly, and every other operating mode counts as asleep;
        // centreText follows the same mapping.
        return mode == OperatingMode.AtHome ? PresenceMode.AT_HOME : mode == OperatingMode.Away ? PresenceMode.AWAY : PresenceMode.ASLEEP;
    }

    private String centreText() {
        PresenceMode mode = scheduleMode();
        return activity.getString(mode == PresenceMode.AT_HOME ? R.string.iz_at_home : mode == PresenceMode.AWAY ? R.string.iz_away : R.string.iz_sleeping);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        DemoApp.tap(activity.findViewById(id));
        // Runs the main-looper tasks due within the next second, enough for the panel to open or
        // close.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    private static void settle() {
        // A longer idle, of three seconds, for the redraws that follow a state change.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls through DemoApp until the condition holds; the message is what a failure shows.
        DemoApp.waitFor("demo peer did not answer in 20 s", condition);
    }
}
