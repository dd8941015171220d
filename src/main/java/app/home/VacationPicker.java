/*
 * Both pickers start from HomeState's corrected time in the home's time zone. Every date change
 * re-checks that the end is not before the start and enables or disables the confirm button to
 * match. confirm checks again before sending, so nothing is sent while the range is invalid.
 */
package app.home;

import app.climate.HomeState;
import app.comm.DeviceApi;

import android.view.View;
import android.widget.DatePicker;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Picks the first and the last day of a vacation in the vacation_picker layout. Confirming sends
 * the first day's midnight and the last second of the last day, in the home's time zone, with
 * DeviceApi.setVacationPeriod, then tells the listener.
 */
public class VacationPicker {

    public interface ConfirmListener {
        void onConfirmed();
    }

    private final DatePicker startPicker;
    private final DatePicker endPicker;
    private final View confirmButton;
    private final ConfirmListener listener;

    public VacationPicker(MainActivity activity, View root, ConfirmListener listener) {
        this.listener = listener;
        startPicker = (DatePicker) root.findViewById(R.id.vacation_start_picker);
        endPicker = (DatePicker) root.findViewById(R.id.vacation_end_picker);
        confirmButton = root.findViewById(R.id.vacation_confirm);

        DatePicker.OnDateChangedListener onChanged = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                confirmButton.setEnabled(isValid());
            }
        };
        // The vacation starts today and lasts a week unless changed.
        Calendar day = newCalendar();
        startPicker.init(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), onChanged);
        // Adding 7 days rolls the month and year over as needed; for example, 28 December becomes
        // 4 January.
        day.add(Calendar.DAY_OF_MONTH, 7);
        endPicker.init(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), onChanged);
        confirmButton.setEnabled(isValid());

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * Uses the device's default zone when HomeState has no time zone.
     */
    private Calendar newCalendar() {
        TimeZone zone = HomeState.getInstance().getTimeZone();
        Calendar calendar = zone != null ? Calendar.getInstance(zone) : Calendar.getInstance();
        calendar.setTimeInMillis(HomeState.getInstance().getCorrectedTime());
        return calendar;
    }

    /**
     * Midnight at the start of the picked day.
     */
    private Date startOfDay(DatePicker picker) {
        Calendar calendar = newCalendar();
        // clear() removes the time of day, so set leaves the hours, minutes, seconds and
        // milliseconds at zero while the zone stays the home's.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTime();
    }

    /**
     * The last second of the picked day, so that the vacation covers it.
     */
    private Date endOfDay(DatePicker picker) {
        Calendar calendar = newCalendar();
        // Adding one day and taking away one second turns a last day of 10 March into 10 March
        // 23:59:59. Adding a calendar day rather than 24 hours keeps this correct on days with a
        // clock change.
        calendar.setTime(startOfDay(picker));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    /**
     * The last day may not come before the first.
     */
    private boolean isValid() {
        // Only start-of-day values are compared, so picking the same day for both gives a one-day
        // vacation.
        return !startOfDay(endPicker).before(startOfDay(startPicker));
    }

    private void confirm() {
        if (!isValid()) {
            return;
        }
        DeviceApi.setVacationPeriod(startOfDay(startPicker), endOfDay(endPicker));
        listener.onConfirmed();
    }
}
