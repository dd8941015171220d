/*
 * Builds the keep-alive request for the api/system/info path and hands the reply to
 * GetSystemInfoResponse, which parses it into the system name, version, load and time fields.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetSystemInfoRequest extends KeepAliveRequest {

    public GetSystemInfoRequest() {
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("system").appendPath("info");
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetSystemInfoResponse(statusCode, jsonValue);
    }
}
