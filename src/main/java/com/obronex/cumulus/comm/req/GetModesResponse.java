/*
 * Parses a modes reply into an unmodifiable list of ScheduleEntry objects, one per JSON object,
 * from a single object or an array depending on the single flag. Each entry needs type and state;
 * start time, end time and rooms are optional.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import app.climate.ScheduleEntry;
import app.climate.ScheduleStatus;
import app.climate.OperatingMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetModesResponse extends ControllerResponse {

    private final List modes;

    private final boolean single;

    protected GetModesResponse(int status, Object data, boolean single) throws JSONException {
        super(status, data);

        this.single = single;

        List list = new ArrayList();

        if (single) {
            // single ScheduleEntry object
            JSONObject modeJson = (JSONObject) data;
            list.add(parseMode(modeJson));
        } else {
            // array of ScheduleEntry objects
            JSONArray modeArray = (JSONArray) data;
            for(int i = 0; i < modeArray.length(); ++i) {
                JSONObject modeJson = modeArray.getJSONObject(i);
                list.add(parseMode(modeJson));
            }
        }
        modes = Collections.unmodifiableList(list);
    }

    private ScheduleEntry parseMode(JSONObject json) throws JSONException {
        OperatingMode type = parseSystemState(json.getString("type"));
        // state must equal a ScheduleStatus constant name, or valueOf throws
        // IllegalArgumentException.
        ScheduleStatus state = ScheduleStatus.valueOf(json.getString("state"));
        Date startTime = optDate(json, "startTime");
        Date endTime = optDate(json, "endTime");

        // rooms stays null when the key is absent, so consumers get null rather than an empty
        // array; an empty JSON array gives a zero-length array.
        int[] rooms = null;
        JSONArray roomList = json.optJSONArray("rooms");
        if (roomList != null) {
            rooms = new int[roomList.length()];
            for (int i=0; i<rooms.length; ++i) {
                // A room value that can't be read as an int makes getInt throw JSONException,
                // aborting the whole response.
                rooms[i] = roomList.getInt(i);
            }
        }

        return new ScheduleEntry(type, state, startTime, endTime, rooms);
    }

    public List getModes() {
        return modes;
    }

}
