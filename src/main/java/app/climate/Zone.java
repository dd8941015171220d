/*
 * Mutable holder for one zone, keyed by a final int id, with plain getters and setters for
 * everything else. The setters do no checks, so a null name, power, control mode or schedule is
 * kept and returned as given.
 */
package app.climate;

import java.util.List;

/**
 * A clock's id is fixed. Name, power, control mode, enabled flag and schedule are mutable.
 */
public class Zone {

    public static enum Power {
        On,
        Off;

        private Power() {
        }
    }

    public static enum ControlMode {
        Schedule,
        Manual;

        private ControlMode() {
        }
    }

    private final int id;
    /**
     * Starts as an empty string, so getName is non-null unless setName(null) is called.
     */
    private String name = "";
    private boolean enabled = false;
    private Zone.Power power = Zone.Power.Off;
    private Zone.ControlMode controlMode;
    /**
     * Raw list whose element type is not fixed here; it stays null until a schedule is set.
     */
    private List schedule;

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Zone.ControlMode getControlMode() {
        return this.controlMode;
    }

    /**
     * Returns the stored list itself, so the caller shares it with this zone.
     */
    public List getSchedule() {
        return this.schedule;
    }

    public Zone.Power getPower() {
        return this.power;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setControlMode(Zone.ControlMode controlMode) {
        this.controlMode = controlMode;
    }

    public void setSchedule(List schedule) {
        this.schedule = schedule;
    }

    public void setPower(Zone.Power power) {
        this.power = power;
    }

    /**
     * Defaults: empty name, disabled, power Off, Manual control, and a null schedule until one is
     * set.
     */
    public Zone(int id) {
        // Only the mode is set here; power Off and the empty name come from the field
        // initialisers.
        this.controlMode = Zone.ControlMode.Manual;
        this.id = id;
    }

    /**
     * Every argument replaces the field defaults, so null power or mode stays null here.
     */
    public Zone(int id, String name, Zone.Power power, Zone.ControlMode controlMode, boolean enabled, List schedule) {
        this.power = Zone.Power.Off;
        this.controlMode = Zone.ControlMode.Schedule;
        this.id = id;
        this.name = name;
        this.power = power;
        this.controlMode = controlMode;
        // The list is kept by reference; changes made by the caller show through getSchedule.
        this.schedule = schedule;
        this.enabled = enabled;
    }
}
