/*
 * Parses a temperature-settings JSON object into two SetpointInfo values, one for pause and one
 * for vacation. The constructor casts the payload to a JSONObject and hands each key to
 * parseSetpoint. That method yields null for a missing or JSON-null entry and fills any absent
 * numeric field with 0.0.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSettingsTemperatureResponse extends ControllerResponse {
    public static class SetpointInfo {
        public final double minSetpoint;
        public final double maxSetpoint;
        public final double setpoint;

        public SetpointInfo(double minSetpoint, double maxSetpoint, double setpoint) {
            this.minSetpoint = minSetpoint;
            this.maxSetpoint = maxSetpoint;
            this.setpoint = setpoint;
        }
    }

    public final SetpointInfo vacationTemperature;
    public final SetpointInfo pauseTemperature;

    protected GetSettingsTemperatureResponse(int statusCode, Object jsonValue) throws JSONException {
        super(statusCode, jsonValue);
        JSONObject jo = (JSONObject) jsonValue;
        pauseTemperature = parseSetpoint(jo, "pauseTemperature");
        vacationTemperature = parseSetpoint(jo, "vacationTemperature");
    }

    private SetpointInfo parseSetpoint(JSONObject jsonValue, String key) throws JSONException {
        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // leaves that field null instead of throwing.
        if (jsonValue.isNull(key))
            return null;

        JSONObject jsonPT = jsonValue.getJSONObject(key);
        return new SetpointInfo(jsonPT.optDouble("minSetpoint", 0.0), jsonPT.optDouble("maxSetpoint", 0.0), jsonPT.optDouble("setpoint", 0.0));
    }
}
