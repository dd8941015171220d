/*
 * Immutable pair of minute values with no checks, so negative spans or spans past midnight are
 * stored as given.
 */
package app.climate;

/**
 * A span of the day in minutes. It starts at startMinute and lasts lengthMinutes, so it ends at
 * startMinute + lengthMinutes.
 */
public class QuarterHourSlot {
    public final int startMinute;
    public final int lengthMinutes;

    public QuarterHourSlot(int startMinute, int lengthMinutes) {
        this.startMinute = startMinute;
        this.lengthMinutes = lengthMinutes;
    }
}
