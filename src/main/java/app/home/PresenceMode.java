/*
 * A plain enum with no data or behaviour; ScheduleStatus starts with UNKNOWN.
 */
package app.home;

/**
 * What the home circle shows: the schedule's at-home, away or asleep state, or an override such
 * as vacation, pause or manual. UNKNOWN is the neutral display before the first update.
 */
public enum PresenceMode {
    UNKNOWN,
    AT_HOME,
    AWAY,
    ASLEEP,
    VACATION,
    PAUSE,
    BOOST,
    MANUAL
}
