/*
 * Base for parsed controller replies, holding the status code and the raw value, with helpers that
 * decode controller JSON. Dates go through ControllerRequest.parseDate, so reading a date can
 * switch the shared time zone that later requests write with. Durations and times of day are read
 * from fixed positions in "HH:MM:SS" text. Enum names are mapped with valueOf, with a fallback to
 * Invalid everywhere except parsePeriods.
 */
package app.comm;

import app.climate.HeatingAction;
import app.climate.HomeState;
import app.climate.ModeSchedule;
import app.climate.OperatingMode;
import app.climate.SetpointMode;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response to a {@link ControllerRequest}.
 */
public abstract class ControllerResponse {

  protected final int statusCode;
  /**
   * Raw payload kept as received; its type is left to subclasses.
   */
  protected final Object value;

  protected ControllerResponse(int statusCode, Object value) {
    this.statusCode = statusCode;
    this.value = value;
  }

  protected Date optDate(JSONObject obj, String key) {
    // In UTC mode the key gets "Utc" appended, so "start" is read as "startUtc". A parse failure
    // becomes a RuntimeException.
    if (ControllerRequest.isUtc()) {
      key += "Utc";
    }
    // A missing key gives null here, so an absent timestamp returns null instead of throwing.
    String text = obj.optString(key, null);
    if (text != null) {
      try {
        return ControllerRequest.parseDate(text);
      } catch (ParseException e) {
        throw new RuntimeException("Cannot parse timestamp: '" + text + "' from key " + key, e);
      }
    }
    return null;
  }

  /**
   * Helper method to parse the duration text ("HH:MM:SS" or "D.HH:MM:SS") stored under
   * the given key into number of minutes; 0 if the key is missing.
   */
  public static int optDuration(JSONObject o, String key) {
    String timeOfDay = o.optString(key, null);
    if (timeOfDay == null) {
      return 0;
    }
    return parseDuration(key, timeOfDay);
  }

  /**
   * Accepts "HH:MM:SS" (length 8) or "D.HH:MM:SS" (length 10 or more); other lengths throw.
   * Seconds are ignored and digits are not checked. For example, "1.02:30:00" gives 1440 + 150 =
   * 1590.
   */
  private static int parseDuration(String key, String timeOfDay) {
    int days = 0, i = 0;
    if (timeOfDay.length() >= 10) {
      // The day count is everything before the last 9 characters (".HH:MM:SS").
      days = Integer.parseInt(timeOfDay.substring(0, timeOfDay.length() - 9), 10);
      // i points at the hours: because ".HH:MM:SS" comes last, the hours start 8 characters from
      // the end.
      i = timeOfDay.length() - 8;
    } else if (timeOfDay.length() == 8) {
    } else {
      throw new IllegalArgumentException("Cannot parse duration: '" + timeOfDay + "' from key " + key);
    }
    int hours = ((timeOfDay.charAt(i) - '0') * 10) + (timeOfDay.charAt(i + 1) - '0');
    // skip the hours and the ':' separator
    i += 3;
    int minutes = ((timeOfDay.charAt(i) - '0') * 10) + (timeOfDay.charAt(i + 1) - '0');
    return days * 60 * 24 + hours * 60 + minutes;
  }

  /**
   * Returns seconds, defaulting to midnight: "07:15:30" gives 26130.
   */
  protected int optTimeOfDay(JSONObject obj, String key) {
    String timeOfDay = obj.optString(key, "00:00:00");
    int minutes = parseDuration(key, timeOfDay);
    // The seconds are the last two characters in both accepted formats.
    int i = timeOfDay.length() - 2;
    int seconds = ((timeOfDay.charAt(i) - '0') * 10) + (timeOfDay.charAt(i + 1) - '0');
    return minutes * 60 + seconds;
  }

  public static HeatingAction parseRegulationState(String s) {
    HeatingAction action;
    try {
      // Unknown or null names map to Invalid instead of throwing.
      action = HeatingAction.valueOf(s);
    } catch (Exception e) {
      Log.w(HomeState.TAG, "Unexpected RegulationState: " + s);
      action = HeatingAction.Invalid;
    }
    return action;
  }

  public static List parsePeriods(JSONArray array) throws JSONException {
    List periods = new ArrayList();

    // A null array gives an empty list.
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        // A missing key gives 0, so a period without a start begins at midnight.
        int start = optDuration(o, "startTimeFromMidnight");
        // Rounds outward to 15 minutes: a start of 430 becomes 420, and an end of 430 becomes 435.
        start = start / 15 * 15; // round down to 15 minutes
        int end = optDuration(o, "endTimeFromMidnight");
        end = (end + 14) / 15 * 15; // round up to 15 minutes
        // Unlike parseSystemState, an unknown state here throws.
        OperatingMode state = OperatingMode.valueOf(o.getString("state"));

        periods.add(new ModeSchedule(state, start, end));
      }
    }
    // Sorts by ModeSchedule's natural order, the same order toJsonSchedule sorts by before it
    // fills gaps.
    Collections.sort(periods);
    return periods;
  }

  public static SetpointMode parseSetpointType(String s) {
    SetpointMode type;
    try {
      // valueOf throws NullPointerException for null and IllegalArgumentException for an unknown
      // name; the catch handles both.
      type = SetpointMode.valueOf(s);
    } catch (Exception e) {
      Log.w(HomeState.TAG, "Unexpected SetpointType: " + s);
      type = SetpointMode.Invalid;
    }
    return type;
  }

  public static OperatingMode parseSystemState(String s) {
    OperatingMode state;
    try {
      // Uses the same fallback as parseSetpointType; parsePeriods calls OperatingMode.valueOf
      // directly instead of this method.
      state = OperatingMode.valueOf(s);
    } catch (Exception e) {
      Log.w(HomeState.TAG, "Unexpected SystemState: " + s);
      state = OperatingMode.Invalid;
    }
    return state;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
