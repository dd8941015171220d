package app.home;

import app.climate.QuarterHourSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * The state the home circle draws: the presence mode, the current quarter-hour slot (0..95) and
 * the at-home intervals. MainScreenAnimation shares one instance with ScheduleCircleView.
 */
public class ScheduleStatus {
    private PresenceMode mode = PresenceMode.UNKNOWN;
    private int count;
    private List<QuarterHourSlot> items = new ArrayList<QuarterHourSlot>();

    public PresenceMode getMode() {
        return mode;
    }

    public void setMode(PresenceMode mode) {
        this.mode = mode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<QuarterHourSlot> getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
