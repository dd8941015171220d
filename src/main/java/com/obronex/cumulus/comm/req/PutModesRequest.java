/*
 * Turns one ScheduleEntry into a PUT to api/modes/{mode}, where the constructor picks a lowercase
 * path segment and the body carries type, state, start and end times. Only AtHome, Vacation, Pause
 * and Boost are accepted. Any other mode throws IllegalArgumentException before the body is built.
 * The reply is parsed as a GetModesResponse.
 */
package com.obronex.cumulus.comm.req;

import app.climate.OperatingMode;
import app.climate.ScheduleEntry;
import app.climate.ScheduleStatus;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PutModesRequest extends ControllerRequest {
    private final ScheduleEntry mode;
    private final String modeName;
    private final JSONObject body;

    public PutModesRequest(ScheduleEntry mode) throws JSONException {
        this.mode = mode;

        String name;
        switch (mode.getMode()) {
            case AtHome:
                name = "athome";
                break;
            case Vacation:
                name = "vacation";
                break;
            case Pause:
                name = "pause";
                break;
            case Boost:
                name = "boost";
                break;
            // Modes outside the four cases, such as OperatingMode.Off, are rejected here.
            default:
                throw new IllegalArgumentException("Unsupported mode for PUT:" + mode.getMode());
        }
        this.modeName = name;

        body = new JSONObject();
        // The body uses the enum constant's name, so an AtHome entry sends "AtHome" here while the
        // path uses "athome".
        body.put("type", mode.getMode().name());
        body.put("state", mode.getStatus().name());
        putDate(body, "startTime", mode.getStart());
        putDate(body, "endTime", mode.getEnd());
        // "rooms" is sent only when AtHome is Active, and its ids come from getRoomIds().
        if (mode.getMode() == OperatingMode.AtHome && mode.getStatus() == ScheduleStatus.Active)
            putIntArray(body, "rooms", mode.getRoomIds());
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("modes").appendPath(modeName);
    }

    @Override
    public JSONObject buildBody() {
        return body;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) throws JSONException {
        return new GetModesResponse(statusCode, jsonValue, true);
    }
}
