/*
 * Enumerates the three states a ScheduleEntry can carry: active, inactive or planned.
 */
package app.climate;

public enum ScheduleStatus {
    Active,
    Inactive,
    Planned
}
