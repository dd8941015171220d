/*
 * Builds the keep-alive request for api/settings/temperature and parses the reply as a
 * GetSettingsTemperatureResponse holding the pause and vacation setpoints.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetTemperatureSettingsRequest extends KeepAliveRequest {
    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("settings").appendPath("temperature");
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetSettingsTemperatureResponse(statusCode, jsonValue);
    }
}
