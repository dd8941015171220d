/*
 * Reads the "version" string from the upgrade reply; optString falls back to an empty string
 * rather than null when the key is missing.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import org.json.JSONObject;

public class PostUpgradeSoftwareResponse extends ControllerResponse {
    private final String version;

    protected PostUpgradeSoftwareResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
        JSONObject jo = (JSONObject) jsonValue;
        version = jo.optString("version");
    }
}
