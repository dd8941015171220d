/*
 * Enumerates the operating modes that Room and ModeSchedule store, including an Invalid value.
 */
package app.climate;

public enum OperatingMode {
    AtHome,
    Away,
    Asleep,
    Vacation,
    Pause,
    Boost,
    Normal,
    Manual,
    Off,
    On,
    Invalid;


}
