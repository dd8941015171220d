/*
 * Holds the mutable state of one room: readings such as temperature, humidity, heat demand and
 * flow, and settings such as setpoint, mode, setpoint mode, offset, priority and temperature
 * limits. Identity rests only on the final id, so equals and hashCode ignore every other field and
 * stay stable while the setters change state. Setting a temperature also marks it as set, which
 * isTemperatureSet reports, and no method clears that mark.
 */
package app.climate;

public class Room {

    /**
     * This is the only field that equals and hashCode read, and it is final, so a Room's hash
     * cannot change while it sits in a hash-based collection.
     */
    private final int id;
    private String name;
    private String type;
    private SetpointMode setpointMode;
    private OperatingMode mode;
    private double setpoint;
    private double temperature;
    private double humidity;
    private double heatDemand;
    private double flow;
    private HeatingAction action;
    private String description;
    private double offset;
    private int priority;
    private boolean enabled;
    private double maxTemperature;
    private double minTemperature;
    /**
     * This starts false and turns true on the first setTemperature call, which separates a real
     * reading of 0.0 from the default value of an unset double.
     */
    private boolean temperatureSet;

    public Room(int id) {
        this.id = id;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public double getSetpoint() {
        return this.setpoint;
    }

    public double getHeatDemand() {
        return this.heatDemand;
    }

    public int getId() {
        return this.id;
    }

    public double getFlow() {
        return this.flow;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            Room room = (Room)o;
            // Only the ids are compared, so two Room objects with id 3 but different names or
            // readings are equal.
            return this.id == room.id;
        } else {
            return false;
        }
    }

    public double getMaxTemperature() {
        return this.maxTemperature;
    }

    public double getMinTemperature() {
        return this.minTemperature;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        // Returning the id itself keeps the hash consistent with equals, which also compares ids
        // alone.
        return this.id;
    }

    public HeatingAction getAction() {
        return this.action;
    }

    public String getDescription() {
        return this.description;
    }

    public double getOffset() {
        return this.offset;
    }

    public SetpointMode getSetpointMode() {
        return this.setpointMode;
    }

    public int getPriority() {
        return this.priority;
    }

    public OperatingMode getMode() {
        return this.mode;
    }

    public String getType() {
        return this.type;
    }

    public boolean isTemperatureSet() {
        return this.temperatureSet;
    }

    public boolean isLiving() {
        // Calling equals on the literal means a null type yields false rather than throwing. The
        // match is case-sensitive, so a type of "living" is not counted.
        return "Living".equals(this.getType());
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
        // Every call sets the flag, including a repeat call or a value of 0.0, so the flag never
        // reverts to false.
        this.temperatureSet = true;
    }

    public void setSetpoint(double setpoint) {
        this.setpoint = setpoint;
    }

    public void setHeatDemand(double heatDemand) {
        this.heatDemand = heatDemand;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setFlow(double flow) {
        this.flow = flow;
    }

    public void setMaxTemperature(double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setMinTemperature(double minTemperature) {
        this.minTemperature = minTemperature;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMode(OperatingMode mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAction(HeatingAction action) {
        this.action = action;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setSetpointMode(SetpointMode setpointMode) {
        this.setpointMode = setpointMode;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
