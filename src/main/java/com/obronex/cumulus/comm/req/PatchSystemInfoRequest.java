/*
 * Sends a PATCH to api/system/info that renames the system through setName. The reply is parsed
 * with the same GetSystemInfoResponse as the GET, so it must carry a "name" or parsing throws.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchSystemInfoRequest extends ControllerRequest {
    private final JSONObject body;

    public PatchSystemInfoRequest() {
        body = new JSONObject();
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("system").appendPath("info");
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
        return new GetSystemInfoResponse(statusCode, jsonValue);
    }

    public void setName(String name) throws JSONException {
        body.put("name", name);
    }
}
