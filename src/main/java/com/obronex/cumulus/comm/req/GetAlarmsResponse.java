/*
 * Turns an alarms reply into a list of Alert objects, read from either one JSON object or a JSON
 * array depending on the single flag. Each entry must have id and isRead, while date, level, room,
 * node and text ids are set only when present. A missing required key or a wrong data type aborts
 * the whole response.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

import app.climate.Alert;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlarmsResponse extends ControllerResponse {

    /**
     * The pattern has no zone, so dates are read in the device's default time zone; one static
     * instance is shared by every parse.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
        Locale.getDefault());

    private final List alarms;

    private final boolean single;

    public GetAlarmsResponse(int status, Object data, boolean single) throws JSONException {
        super(status, data);

        this.single = single;

        // The cast needs data to match the flag: a JSONObject when single, a JSONArray otherwise,
        // else a ClassCastException is thrown.
        if (single) {
            // single Alert object
            JSONObject moduleJson = (JSONObject) data;
            alarms = new ArrayList<>(1);
            alarms.add(parseAlarm(moduleJson));
        } else {
            // array of Alert objects
            JSONArray alarmsArray = (JSONArray) data;
            alarms = new ArrayList<>(alarmsArray.length());
            for (int i = 0; i < alarmsArray.length(); i++) {
                JSONObject obj = alarmsArray.getJSONObject(i);
                alarms.add(parseAlarm(obj));
            }
        }
    }

    /**
     * Parse Json fragment into Java object structure for easier further processing
     *
     * @param obj Json object describing Alert
     * @return Alert parsed from Json string
     * @throws JSONException when parsing involving incorrect Json format
     */
    private static Alert parseAlarm(JSONObject obj) throws JSONException {
        Alert alert = new Alert();

        alert.setCode(obj.getInt("id"));
        alert.setAcknowledged(obj.getBoolean("isRead"));

        if (obj.has("createdDate")) {
            try {
                // An unparseable date is replaced by the current time and logged; a missing
                // createdDate leaves the timestamp unset.
                alert.setTimestamp(DATE_FORMAT.parse(obj.getString("createdDate")));
            } catch (ParseException e) {
                alert.setTimestamp(new Date());
                Log.w(Alert.class.getSimpleName(), "Parse exception in alarm: " + e.getMessage() + " - Date: " + obj.getString("createdDate"));
            }
        }

        if (obj.has("level")) {
            String severity = obj.getString("level");
            if (severity != null && severity.length() > 0) {
                // Severity is the enum constant named exactly by level. An empty string is
                // skipped, but an unknown name makes valueOf throw IllegalArgumentException, which
                // is not caught here.
                alert.setSeverity(Alert.Severity.valueOf(severity));
            }
        }

        if (obj.has("room")) {
            alert.setRoom(obj.getString("room"));
        }

        if (obj.has("node")) {
            alert.setNode(obj.getString("node"));
        }

        if (obj.has("descriptionTextId")) {
            alert.setDescriptionTextId(obj.getString("descriptionTextId"));
        }

        if (obj.has("titleTextId")) {
            alert.setTitleTextId(obj.getString("titleTextId"));
        }

        return alert;
    }

    public List getAlarms() {
        return alarms;
    }

    /**
     * Flag indicates API invoked returned response either as single object or array of objects
     */
    public boolean isSingle() {
        return single;
    }
}
