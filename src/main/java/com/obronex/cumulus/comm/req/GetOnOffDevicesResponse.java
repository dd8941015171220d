/*
 * Parses on/off device replies into Zone objects, from one JSON object or an array depending on
 * the single flag. Entries lacking an id are skipped, so the list can be shorter than the array or
 * empty. The other fields are set only when present. Each device gets a schedule list with one
 * entry per name in ControllerRequest.DAY_NAMES when a schedule object exists, else an empty list.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import app.climate.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOnOffDevicesResponse extends ControllerResponse {

    private final List devices;

    private final boolean single;

    GetOnOffDevicesResponse(int status, Object data, boolean single) throws JSONException {
        super(status, data);

        this.single = single;

        if (single) {
            // single Zone object
            JSONObject moduleJson = (JSONObject) data;
            // In the single case the list stays modifiable, and it is empty when the object has no
            // id.
            Zone device = parseDevice(moduleJson);
            devices = new ArrayList<>();
            if (device != null) {
                devices.add(parseDevice(moduleJson));
            }
        } else {
            // array of Zone objects
            JSONArray deviceArray = (JSONArray) data;
            List list = new ArrayList();
            for(int i = 0; i < deviceArray.length(); i++) {
                JSONObject obj = deviceArray.getJSONObject(i);
                Zone device = parseDevice(obj);
                if (device != null) {
                    list.add(device);
                }
            }
            devices = Collections.unmodifiableList(list);
        }
    }

    private static Zone parseDevice(JSONObject obj) throws JSONException {
        // entries without an id are skipped
        if (!obj.has("id")) {
            return null;
        }

        Zone device = new Zone(obj.getInt("id"));

        if (obj.has("name")) {
            device.setName((obj.getString("name")));
        }
        if (obj.has("activitySimulationEnabled")) {
            device.setEnabled(obj.getBoolean("activitySimulationEnabled"));
        }
        if (obj.has("state")) {
            // state and regulation must equal constant names of Zone.Power and Zone.ControlMode;
            // other strings make valueOf throw IllegalArgumentException.
            device.setPower(Zone.Power.valueOf(obj.getString("state")));
        }
        if (obj.has("regulation")) {
            device.setControlMode(Zone.ControlMode.valueOf(obj.getString("regulation")));
        }

        // With no schedule object, the device gets the shared immutable empty list. Otherwise the
        // list has one entry per DAY_NAMES name, in that order, and a missing day becomes an empty
        // list. For example, a schedule holding only the first day name gives that day's periods
        // followed by empty lists.
        List schedule = Collections.emptyList();
        JSONObject jsonSchedule = obj.optJSONObject("schedule");
        if (jsonSchedule != null) {
            schedule = new ArrayList(7);
            for (int i=0; i<ControllerRequest.DAY_NAMES.length; ++i) {
                if (jsonSchedule.has(ControllerRequest.DAY_NAMES[i])) {
                    schedule.add(parsePeriods(jsonSchedule.getJSONArray(ControllerRequest.DAY_NAMES[i])));
                } else {
                    schedule.add(Collections.emptyList());
                }
            }
        }
        device.setSchedule(schedule);
        
        return device;
    }

    public List getDevices() {
        return devices;
    }

    /**
     * Flag indicates API invoked returned response either as single object or array of objects
     */
    public boolean isSingle() {
        return single;
    }

}
