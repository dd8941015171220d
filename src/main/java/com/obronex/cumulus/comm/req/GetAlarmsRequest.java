/*
 * Requests the alarm list from /api/alarms at version 3 and parses the reply as a JSON array of
 * alarms.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetAlarmsRequest extends KeepAliveRequest {

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/alarms
        builder.appendPath("api").appendPath("alarms");
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        // false means the data must be a JSONArray, or the cast in GetAlarmsResponse fails.
        return new GetAlarmsResponse(status, data, false);
    }
}
