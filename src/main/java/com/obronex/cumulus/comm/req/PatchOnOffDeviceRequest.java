/*
 * Builds a PATCH to api/onoffdevices/{id} whose JSON body starts with the id and grows through the
 * setter methods before the request is sent. Each setter writes straight into the shared body, so
 * calling one twice keeps only the last value. The reply is parsed by GetOnOffDevicesResponse.
 */
package com.obronex.cumulus.comm.req;

import app.climate.OperatingMode;
import app.climate.Zone;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchOnOffDeviceRequest extends ControllerRequest {
    private final int deviceId;
    private final JSONObject body;

    public PatchOnOffDeviceRequest(int deviceId) throws JSONException {
        this.deviceId = deviceId;
        body = new JSONObject();
        body.put("id", deviceId);
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("onoffdevices").appendPath(String.valueOf(deviceId));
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
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetOnOffDevicesResponse(statusCode, jsonValue, true);
    }

    public void setActivitySimulationEnabled(boolean enabled) throws JSONException {
        body.put("activitySimulationEnabled", enabled);
    }

    public void setRegulation(Zone.ControlMode strategy) throws JSONException {
        // The enum's toString output is what gets sent, so changing how Zone.ControlMode renders
        // itself changes the wire value.
        String jsonStrategy = strategy.toString();
        body.put("regulation", jsonStrategy);
    }

    public void setSchedule(int dayOfWeek, List periods) throws JSONException {
        // The "schedule" object is created on the first call and reused afterwards, so several
        // days can go in one request; setting the same day again replaces its periods.
        JSONObject jsonSchedule = body.optJSONObject("schedule");
        if (jsonSchedule == null) {
            jsonSchedule = new JSONObject();
            body.put("schedule", jsonSchedule);
        }
        // OperatingMode.Off is passed to the conversion here, whereas PatchRoomRequest calls the
        // one-argument form.
        JSONArray jsonPeriods = toJsonSchedule(periods, OperatingMode.Off);
        jsonSchedule.put(DAY_NAMES[dayOfWeek], jsonPeriods);
    }

    public void setState(Zone.Power state) throws JSONException {
        String jsonState = state.toString();
        body.put("state", jsonState);
    }
}
