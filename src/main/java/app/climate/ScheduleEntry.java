package app.climate;

import java.util.Date;

/**
 * Fields are final, but the roomIds array is shared by reference with the caller and with
 * getRoomIds users.
 */
public class ScheduleEntry {

    private final Date start;
    private final Date end;
    private final ScheduleStatus status;
    private final OperatingMode mode;
    private final int[] roomIds;

    public Date getEnd() {
        return end;
    }

    public OperatingMode getMode() {
        return mode;
    }

    public ScheduleStatus getStatus() {
        return status;
    }

    public int[] getRoomIds() {
        return roomIds;
    }

    public Date getStart() {
        return start;
    }

    public ScheduleEntry(OperatingMode mode, ScheduleStatus status, Date start, Date end, int[] roomIds) {
        this.mode = mode;
        this.status = status;
        this.start = start;
        this.end = end;
        this.roomIds = roomIds;
    }
}
