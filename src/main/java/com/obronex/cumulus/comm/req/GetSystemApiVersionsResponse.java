/*
 * Reads the "versions" array from the controller reply into an int array sorted ascending, so the
 * highest supported version is always the last element.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSystemApiVersionsResponse extends ControllerResponse {
    private final int[] versions;

    protected GetSystemApiVersionsResponse(int statusCode, Object jsonValue) throws JSONException {
        super(statusCode, jsonValue);
        JSONObject jo = (JSONObject) jsonValue;
        JSONArray jaVersions = jo.getJSONArray("versions");
        versions = new int[jaVersions.length()];
        for (int i = 0; i < jaVersions.length(); i++)
            versions[i] = jaVersions.getInt(i);
        // After sorting, a reply of [3, 1, 2] makes getVersions return [1, 2, 3].
        Arrays.sort(versions);
    }

    public int[] getVersions() {
        return versions;
    }
}
