/*
 * Seven plain constants with no fields; their order fixes ordinal() and compareTo.
 */
package app.climate;

/**
 * The override state that HomeState derives from the system mode and the active overrides.
 */
public enum ThermostatMode {
    UNKNOWN,
    AUTO,
    AT_HOME_OVERRIDE,
    MANUAL,
    PAUSE,
    VACATION,
    BOOST
}
