/*
 * Enumerates the setpoint modes a Room stores, including an Invalid value.
 */
package app.climate;

public enum SetpointMode {
    Adjustable,
    Fixed,
    Off,
    Invalid;

}
