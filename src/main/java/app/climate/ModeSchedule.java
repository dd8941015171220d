/*
 * Pairs an operating mode with an integer start and end, rejecting any range whose end precedes
 * its start. Ordering looks only at start, while equality and hashing use mode, start and end, so
 * two schedules can compare as 0 yet be unequal.
 */
package app.climate;

public class ModeSchedule implements Comparable {
    private final OperatingMode mode;
    private final int start;
    private final int end;

    public ModeSchedule(OperatingMode mode, int start, int end) {
        this.mode = mode;
        // A null mode passes this check. Start 10 with end 5 throws, while start 5 with end 5 is
        // accepted.
        if(end < start) throw new IllegalArgumentException("end must be after start");
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(Object o) {
        // The unchecked cast means a non-ModeSchedule argument throws ClassCastException.
        return this.compareStartTo((ModeSchedule)o);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            ModeSchedule that = (ModeSchedule)o;
            if(this.end != that.end) {
                return false;
            } else if(this.start != that.start) {
                return false;
            } else {
                return this.mode == that.mode;
            }
        } else {
            return false;
        }
    }

    public int compareStartTo(ModeSchedule other) {
        // Returns the signed difference of the start values, so start 480 against start 600 gives
        // -120 and this one sorts first.
        return this.start - other.start;
    }

    public int getEnd() {
        return this.end;
    }

    @Override
    public int hashCode() {
        int result = this.mode != null?this.mode.hashCode():0;
        result = 31 * result + this.start;
        result = 31 * result + this.end;
        return result;
    }

    public OperatingMode getMode() {
        return mode;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {

        return "ModeSchedule{" +
                "mode=" + mode +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
