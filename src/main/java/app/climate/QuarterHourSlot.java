package app.climate;

/**
 * A span of the day in minutes. endMinute holds the span's length, so it ends at
 * startMinute + endMinute.
 */
public class QuarterHourSlot {
    public final int startMinute;
    public final int endMinute;

    public QuarterHourSlot(int startMinute, int lengthMinutes) {
        this.startMinute = startMinute;
        this.endMinute = lengthMinutes;
    }
}
