/*
 * Builds the keep-alive request for the api/system/apiversions path and wraps the reply in a
 * GetSystemApiVersionsResponse, which parses the version list.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetSystemApiVersionsRequest extends KeepAliveRequest {
    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("system").appendPath("apiversions");
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetSystemApiVersionsResponse(statusCode, jsonValue);
    }
}
