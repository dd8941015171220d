/*
 * Wraps the combined world reply and builds typed responses from its parts on demand. Each getter
 * looks up one key with getJsonValue and passes that sub-value, with this response's status code,
 * to the matching response constructor. A JSONException, whether from a missing key or from
 * parsing, yields null from that getter. One absent section therefore does not stop the others
 * from being read.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWorldResponse extends ControllerResponse {
    public GetWorldResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
    }

    public GetAlarmsResponse getAlarms() {
        try {
            // False is passed to the list-style constructors here, while the PATCH requests in
            // this package pass true for their replies.
            return new GetAlarmsResponse(statusCode, getJsonValue("allUnresolvedAlarms"), false);
        } catch (JSONException e) {
            return null;
        }
    }

    public Object getJsonValue(String key) throws JSONException {
        // JSONObject.get throws JSONException for an absent key, and the cast requires the whole
        // reply to be a JSON object.
        return ((JSONObject) value).get(key);
    }

    public GetModesResponse getModes() {
        try {
            return new GetModesResponse(statusCode, getJsonValue("modes"), false);
        } catch (JSONException e) {
            return null;
        }
    }

    public GetOnOffDevicesResponse getOnOffDevices() {
        try {
            return new GetOnOffDevicesResponse(statusCode, getJsonValue("onOffDevices"), false);
        } catch (JSONException e) {
            return null;
        }
    }

    public GetRoomsResponse getRooms() {
        try {
            return new GetRoomsResponse(statusCode, getJsonValue("allRooms"), false);
        } catch (JSONException e) {
            return null;
        }
    }

    public GetSettingsTemperatureResponse getSettingsTemperature() {
        try {
            return new GetSettingsTemperatureResponse(statusCode, getJsonValue("temperatureSettings"));
        } catch (JSONException e) {
            return null;
        }
    }

    public GetSystemApiVersionsResponse getSystemApiVersions() {
        try {
            return new GetSystemApiVersionsResponse(statusCode, getJsonValue("supportedApiVersions"));
        } catch (JSONException e) {
            return null;
        }
    }

    public GetSystemInfoResponse getSystemInfo() {
        try {
            return new GetSystemInfoResponse(statusCode, getJsonValue("systemInfo"));
        } catch (JSONException e) {
            return null;
        }
    }

    public GetSystemStatusResponse getSystemStatus() {
        try {
            return new GetSystemStatusResponse(statusCode, getJsonValue("systemStatus"));
        } catch (JSONException e) {
            return null;
        }
    }
}
