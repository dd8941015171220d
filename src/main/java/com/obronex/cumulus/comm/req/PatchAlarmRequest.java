/*
 * Sends a PATCH to api/alarms/{id} with a body carrying the id and the read flag, and parses the
 * reply through GetAlarmsResponse. The body is built once in the constructor, so buildBody returns
 * the same object on each call.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchAlarmRequest extends ControllerRequest {
    private final int alarmId;
    private JSONObject body;

    public PatchAlarmRequest(int id, boolean isRead) throws JSONException {
        alarmId = id;
        body = new JSONObject();
        body.put("isRead", isRead);
        body.put("id", id);
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("alarms").appendPath(String.valueOf(alarmId));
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
        // True is passed here, whereas GetWorldResponse passes false for this same response type.
        return new GetAlarmsResponse(statusCode, jsonValue, true);
    }
}
