/*
 * Parses the controller's status JSON into the current state, the outdoor temperature and two
 * schedules. parsePeriods turns each schedule array into a list of periods. Each list is then
 * wrapped as unmodifiable, so callers cannot change it.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSystemStatusResponse extends ControllerResponse {

    private final String currentState;
    private final List schedule;
    private final Double outdoorTemperature;
    private final List normalSchedule;
    private final boolean hasMultipleStates;

    protected GetSystemStatusResponse(int statusCode, Object jsonValue) throws JSONException {
        super(statusCode, jsonValue);
        JSONObject jo = (JSONObject) jsonValue;

        String currentState = jo.optString("currentState", null);
        // Only the text before the first comma is kept, and the flag records that more states were
        // sent: "A,B" becomes "A" with hasMultipleStates true.
        if (currentState != null && currentState.contains(",")) {
            currentState = currentState.substring(0, currentState.indexOf(','));
            hasMultipleStates = true;
        }
        else
            hasMultipleStates = false;
        this.currentState = currentState;

        double outdoorTmp = jo.optDouble("outdoorTemperature");
        // optDouble returns NaN for a missing or non-numeric value. That NaN is mapped to null, so
        // callers can tell the temperature is absent.
        outdoorTemperature = !Double.isNaN(outdoorTmp) ? outdoorTmp : null;
        schedule = Collections.unmodifiableList(parsePeriods(jo.optJSONArray("schedule")));
        normalSchedule = Collections.unmodifiableList(parsePeriods(jo.optJSONArray("normalSchedule")));
    }

    public List getNormalSchedule() {
        return normalSchedule;
    }

    public Double getOutdoorTemperature() {
        return outdoorTemperature;
    }

    public List getSchedule() {
        return schedule;
    }

    public String getCurrentState() {
        return currentState;
    }
}
