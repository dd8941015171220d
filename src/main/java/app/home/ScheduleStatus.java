/*
 * A plain mutable holder with no checks. Setters store values as given, and getAtHomeIntervals
 * returns the stored list itself, so changes made through one holder of the instance are seen by
 * the other.
 */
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
    /**
     * Stays 0 until set; setCurrentSlot does not check the range.
     */
    private int currentSlot;
    private List<QuarterHourSlot> atHomeIntervals = new ArrayList<QuarterHourSlot>();

    public PresenceMode getMode() {
        return mode;
    }

    public void setMode(PresenceMode mode) {
        this.mode = mode;
    }

    public int getCurrentSlot() {
        return currentSlot;
    }

    public void setCurrentSlot(int currentSlot) {
        this.currentSlot = currentSlot;
    }

    public List<QuarterHourSlot> getAtHomeIntervals() {
        return atHomeIntervals;
    }

    public void setAtHomeIntervals(List atHomeIntervals) {
        this.atHomeIntervals = atHomeIntervals;
    }
}
