/*
 * Builds a PATCH for one room, through createForRoom, or for a zone, through createForZone.
 * Whether name is null decides the path, the form setRegulationType writes and the response type
 * that parses the reply. The body starts with the room id or the zone name, and the setters add
 * keys to it. Several setters each write a fresh "regulation" object. Among setAtHomeSetpoint,
 * setAwaySetpoint, setManualSetpoint and the room form of setRegulationType, only the last one
 * called reaches the body.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchRoomRequest extends ControllerRequest {
    private final int roomId;
    private final String name;
    private JSONObject body;

    private PatchRoomRequest(int roomId) throws JSONException {
        this.roomId = roomId;
        this.name = null;
        this.body = new JSONObject();
        body.put("id", roomId);
    }

    public static PatchRoomRequest createForRoom(int roomId) throws JSONException {
        return new PatchRoomRequest(roomId);
    }

    private PatchRoomRequest(String name) throws JSONException {
        // roomId stays 0 for zones; appendParams takes the zone branch whenever name is non-null,
        // so this value never reaches the URL.
        this.roomId = 0;
        this.name = name;
        this.body = new JSONObject();
        body.put("name", name);
    }

    public static PatchRoomRequest createForZone(String zoneName) throws JSONException {
        return new PatchRoomRequest(zoneName);
    }

    public void setZone(String zoneName) throws JSONException {
        body.put("zone", zoneName);
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        if (name != null) {
            // Every zone request goes to the fixed segment "living"; the zone name travels only in
            // the body.
            uri.appendPath("api").appendPath("zones").appendPath("living");
        } else {
            uri.appendPath("api").appendPath("rooms").appendPath(roomId + "");
        }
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
        if (name != null)
            return new PatchZoneResponse(statusCode, jsonValue, true);
        return new GetRoomsResponse(statusCode, jsonValue, true);
    }

    public void setAtHomeSetpoint(double setpoint) throws JSONException {
        JSONObject regula = new JSONObject();
        regula.put("atHomeSetpoint", setpoint);
        body.put("regulation", regula);
    }

    public void setAwaySetpoint(double setpoint) throws JSONException {
        JSONObject regula = new JSONObject();
        regula.put("awaySetpoint", setpoint);
        body.put("regulation", regula);
    }

    public void setManualSetpoint(double setpoint) throws JSONException {
        JSONObject regula = new JSONObject();
        regula.put("manualSetpoint", setpoint);
        body.put("regulation", regula);
    }

    public void setRegulationType(String type) throws JSONException {
        // Zones take the type as a top-level "regulationType" string, while rooms nest it as
        // "type" inside "regulation", for example {"regulation":{"type":"X"}}.
        if (name != null) {
            body.put("regulationType", type);
        } else {
            JSONObject jsonRegu = new JSONObject();
            jsonRegu.put("type", type);
            body.put("regulation", jsonRegu);
        }
    }

    public void setSetpoint(double setpoint) throws JSONException {
        JSONObject set = new JSONObject();
        set.put("temperature", setpoint);
        body.put("setpoint", set);
    }

    public void setSchedule(int dayOfWeek, List periods) throws JSONException {
        // The schedule object is created once and reused, so one request can carry several days,
        // and each call overwrites only its own day.
        JSONObject jsonSchedule = body.optJSONObject("schedule");
        if (jsonSchedule == null) {
            jsonSchedule = new JSONObject();
            body.put("schedule", jsonSchedule);
        }
        JSONArray jsonPeriods = toJsonSchedule(periods);
        jsonSchedule.put(DAY_NAMES[dayOfWeek], jsonPeriods);
    }

    public void setSortOrder(int order) throws JSONException {
        body.put("sortOrder", order);
    }
}
