/*
 * Sends a POST with a JSON body to api/system/updatesoftware and wraps the reply in a
 * PostUpgradeSoftwareResponse, which reads the version string from it.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONObject;

public class PostUpgradeSoftwareRequest extends ControllerRequest {
    private final JSONObject body;

    public PostUpgradeSoftwareRequest() {
        // No method adds keys, so the body posted is always {}.
        this.body = new JSONObject();
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("system").appendPath("updatesoftware");
    }

    @Override
    public JSONObject buildBody() {
        return body;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) {
        return new PostUpgradeSoftwareResponse(statusCode, jsonValue);
    }
}
