/*
 * Enumerates the heating states a Room records in its action field.
 */
package app.climate;

public enum HeatingAction {
    Cooling,
    Deadband,
    ForecastHeating,
    Heating,
    Invalid;

}
