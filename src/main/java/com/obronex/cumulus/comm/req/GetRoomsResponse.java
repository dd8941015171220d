/*
 * Parses room replies into Room objects, from one JSON object or an array depending on the single
 * flag. Only id is required. Other fields fall back to defaults or are set only when present, and
 * nested setpoint, regulation and floorSetpoint objects fill further room values. A schedule per
 * day name is also built, but it is kept in the response rather than the room. Each parsed room
 * replaces it, so getSchedules reflects the last room in the data.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import app.climate.HeatingAction;
import app.climate.Room;
import app.climate.SetpointMode;
import app.climate.OperatingMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRoomsResponse extends ControllerResponse {

    private final List rooms;

    /**
     * Holds an empty list when the last parsed room had no schedule object, and stays null for an
     * empty array because parseRoom never runs.
     */
    private List schedules;

    private final boolean single;

    public GetRoomsResponse(int status, Object data, boolean single) throws JSONException {
        super(status, data);

        this.single = single;

        if (single) {
            // single Zone object
            JSONObject moduleJson = (JSONObject) data;
            rooms = new ArrayList<>();
            rooms.add(parseRoom(moduleJson));
        } else {
            // array of Zone objects
            JSONArray roomArray = (JSONArray) data;
            List list = new ArrayList();
            for(int i = 0; i < roomArray.length(); i++) {
                JSONObject obj = roomArray.getJSONObject(i);
                list.add(parseRoom(obj));
            }
            rooms = Collections.unmodifiableList(list);
        }
    }

    private HeatingAction parseRegulationState(JSONObject object) {
        // A missing regulationState is passed to the String overload as "Invalid".
        String type = object.optString("regulationState", "Invalid");
        return parseRegulationState(type);
    }

    /**
     * Parses the setpoint type
     *
     * @return setpoint enum value
     */
    private SetpointMode parseRoomType(JSONObject object) {
        String type = object.optString("type", "Invalid");
        return parseSetpointType(type);
    }

    private OperatingMode parseRoomState(JSONObject object) {
        // A missing state is read as "Normal".
        String state = object.optString("state", "Normal");
        return parseSystemState(state);
    }

    private Room parseRoom(JSONObject obj) throws JSONException {
        Room room = new Room(obj.getInt("id"));
        room.setName(obj.optString("name", ""));
        // Setpoint bounds default to 6 and 35 when absent.
        room.setMinTemperature(obj.optDouble("minSetpoint", 6));
        room.setMaxTemperature(obj.optDouble("maxSetpoint", 35));

        // isNull is true for both a missing key and a JSON null, so either case skips the setpoint
        // block; a missing setpoint temperature gives 777.0.
        if(!obj.isNull("setpoint")){
            JSONObject setpoint = obj.getJSONObject("setpoint");
            room.setSetpointMode(parseRoomType(setpoint));
            room.setOffset(setpoint.optDouble("temperature", 777.0));
        }


        if(!obj.isNull("ambientTemperature"))
            room.setTemperature(obj.getDouble("ambientTemperature"));

        room.setAction(parseRegulationState(obj));
        // Without sortOrder, the room id is the priority: id 4 with no sortOrder gives priority 4.
        room.setPriority(obj.optInt("sortOrder", obj.getInt("id")));
        room.setType(obj.optString("zone", "None"));
        room.setMode(parseRoomState(obj));

        if (!obj.isNull("regulation")) {
            // type is required once regulation is present. The three setpoints use optDouble
            // without a default, so a missing one becomes NaN. atHomeSetpoint goes to setSetpoint,
            // awaySetpoint to setHeatDemand and manualSetpoint to setFlow.
            JSONObject reg = obj.getJSONObject("regulation");

            room.setDescription( reg.getString("type"));
            room.setSetpoint(reg.optDouble("atHomeSetpoint"));
            room.setHeatDemand(reg.optDouble("awaySetpoint"));
            room.setFlow(reg.optDouble("manualSetpoint"));
        }

        JSONObject jsonSchedule = obj.optJSONObject("schedule");
        if (jsonSchedule != null) {
            List schedule = new ArrayList(7);
            for (int i=0; i<ControllerRequest.DAY_NAMES.length; ++i) {
                if (jsonSchedule.has(ControllerRequest.DAY_NAMES[i])) {
                    schedule.add(parsePeriods(jsonSchedule.getJSONArray(ControllerRequest.DAY_NAMES[i])));
                } else {
                    schedule.add(Collections.emptyList());
                }
            }
            this.schedules = schedule;
        } else {
            this.schedules = Collections.emptyList();
        }

        if (!obj.isNull("floorSetpoint")) {
            JSONObject floorSetpoint = obj.getJSONObject("floorSetpoint");
            // The floor flag is true only for the exact string "Enabled"; a missing floor
            // temperature gives 777.0, which is passed to setHumidity.
            room.setEnabled("Enabled".equals(floorSetpoint.optString("state")));
            room.setHumidity(floorSetpoint.optDouble("temperature", 777.0));
        }
        return room;
    }


    public List getRooms() {
        return rooms;
    }

    public List getSchedules() {
        return schedules;
    }

    /**
     * Flag indicates API invoked returned response either as single object or array of objects
     */
    public boolean isSingle() {
        return single;
    }
}
