/*
 * Builds the keep-alive request for the api/system/status path and hands the reply to
 * GetSystemStatusResponse, which parses it into the current state, the outdoor temperature and the
 * schedules.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetSystemStatusRequest extends KeepAliveRequest {

    public GetSystemStatusRequest() {
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("system").appendPath("status");
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetSystemStatusResponse(statusCode, jsonValue);
    }
}
