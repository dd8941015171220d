/*
 * Sends a PATCH to api/settings/temperature with a body filled by setVacationTemperature, and
 * wraps the reply in a PatchSettingsTemperatureResponse. If no setter is called, the body sent is
 * an empty JSON object.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchSettingsTemperatureRequest extends ControllerRequest {
    private final JSONObject body;

    public PatchSettingsTemperatureRequest() {
        body = new JSONObject();
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("settings").appendPath("temperature");
    }

    @Override
    public JSONObject buildBody() {
        return body;
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) {
        return new PatchSettingsTemperatureResponse(statusCode, jsonValue);
    }

    public void setVacationTemperature(double temperature) throws JSONException {
        // The value is nested as {"vacationTemperature":{"setpoint":t}}, the same shape that
        // GetSettingsTemperatureResponse reads back.
        JSONObject set = new JSONObject();
        set.put("setpoint", temperature);
        body.put("vacationTemperature", set);
    }
}
