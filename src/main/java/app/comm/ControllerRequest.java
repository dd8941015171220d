/*
 * Base for requests to the controller. Subclasses supply the method, body, query parameters and
 * response parsing, while this class holds the callback and a shared date codec. Timestamps are
 * read and written through one static SimpleDateFormat whose zone follows the last offset that
 * parseDate saw, so putDate writes dates in that same zone. toJsonSchedule turns schedules into
 * period lists that cover the whole day, and putMinutes writes the times. The shared static state
 * is guarded by the class lock, which parseDate, setTimeZone and putDate all take.
 */
package app.comm;

import app.climate.HomeState;
import app.climate.ModeSchedule;
import app.climate.OperatingMode;
import app.mdg.MdgLog;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to cc
 */
public abstract class ControllerRequest {

  /**
   * Result of sent {@link ControllerRequest}
   */
  public interface Callback {

    /**
     * Process result.
     *
     * @param request which caused the given response
     * @param result of the request
     */
    public void onResult(ControllerRequest request, ControllerResponse result);
  }

  private static final String TAG = "T.e";
  /**
   * Time zone state is static and shared by all requests. parseDate changes it and putDate reads
   * it.
   */
  private static TimeZone timeZone = TimeZone.getTimeZone("UTC");
  /**
   * Index 0 is monday and index 6 is sunday, unlike the Sunday-first numbering of
   * java.util.Calendar.
   */
  public static final String[] DAY_NAMES = new String[]{
          "monday",
          "tuesday",
          "wednesday",
          "thursday",
          "friday",
          "saturday",
          "sunday"};
  /**
   * Whether timestamps use {@link #offset} instead of UTC.
   */
  private static boolean hasOffset = false;
  /**
   * Holds the last value passed to setTimeZone; parseDate passes either "Z" or a six-character
   * "±HH:MM" suffix.
   */
  private static String offset = "Z";

  /**
   * The pattern has no zone part: parseDate strips the suffix, and putDate adds "Z" itself.
   */
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  static {
    // Starts in UTC, as hasOffset and offset say, until a timestamp with an offset arrives.
    dateFormat.setTimeZone(timeZone);
  }

  private Callback callback;

  public long timestamp;

  /**
   * Every request starts with HomeState.responseListener as its callback; setCallback replaces it.
   */
  protected ControllerRequest() {
    setCallback(HomeState.responseListener);
  }

  public static JSONArray toJsonSchedule(List p) throws JSONException {
    return toJsonSchedule(p, OperatingMode.Away);
  }

  /**
   * @param p              list
   * @param defaultPeriods which are inserted if periods p did not cover 24 hours
   * @return schedule for CC
   * @throws JSONException in case of JSON serialization problems
   */
  public static JSONArray toJsonSchedule(List p, OperatingMode defaultPeriods) throws JSONException {
    // The input is copied and sorted, so the caller's list keeps its order. Gaps get the default
    // mode. For example, one period 360–480 gives [0–360 default, 360–480 mode, 480–1440 default].
    // An overlapping period is emitted as it is, with no gap entry.
    JSONArray arr = new JSONArray();
    List periods = new ArrayList(p);
    Collections.sort(periods);

    int start = 0;
    // The raw list is cast to ModeSchedule, so an element of any other type fails here or in the
    // sort above.
    for (ModeSchedule period : (List<ModeSchedule>) periods) {
      if (start < period.getStart()) {
        arr.put(buildPeriodJson(start, period.getStart(), defaultPeriods)); // gap filled with the default state
      }
      arr.put(buildPeriodJson(period.getStart(), period.getEnd(), period.getMode())); // add "real" period
      // The next gap is measured from this period's end.
      start = period.getEnd();
    }

    // 1440 minutes is the end of the day, written by putMinutes as "1.00:00:00".
    if (start < 24 * 60) { // rest of the day with the default state
      arr.put(buildPeriodJson(start, 24 * 60, defaultPeriods));
    }
    return arr;
  }

  /**
   * Current time zone offset; "Z" for UTC
   */
  public static String getOffset() {
    return offset;
  }

  public static boolean isUtc() {
    // True until a timestamp with an offset, or setTimeZone(true, ...), switches to offset mode;
    // ControllerResponse.optDate uses it to choose the "Utc" keys.
    return !hasOffset;
  }

  private static JSONObject buildPeriodJson(int start, int end, OperatingMode state) throws JSONException {
    JSONObject o = new JSONObject();
    putMinutes(o, "startTimeFromMidnight", start);
    putMinutes(o, "endTimeFromMidnight", end);
    // The enum constant name is written, so renaming an OperatingMode constant changes the value
    // sent to the controller.
    o.put("state", state.name());
    return o;
  }

  public static synchronized Date parseDate(String text) throws ParseException {
    // Returns null for text shorter than 6 characters or sorting outside "1970".."2099". A "Z" or
    // "±HH:MM" suffix switches the shared zone before parsing. Text with no suffix is parsed in
    // whatever zone was last set.
    if (text.length() < 6 || text.compareTo("2099") > 0 || text.compareTo("1970") < 0) {
      // no timestamp received
      return null;
    } else if (text.endsWith("Z")) {
      setTimeZone(false, "Z");
      // Drops the "Z" so the remaining text matches the pattern, which has no zone part.
      text = text.substring(0, text.length() - 1);
    } else {
      // Text of exactly 6 characters cannot hold both a date and a six-character offset.
      if (text.length() <= 6) {
        return null;
      }
      // For example, "+01:00" selects the zone GMT+01:00 and is stripped before parsing.
      String zoneText = text.substring(text.length() - 6, text.length());
      if (zoneText.startsWith("+") || zoneText.startsWith("-")) {
        setTimeZone(true, zoneText);
        text = text.substring(0, text.length() - 6);
      }
    }
    // DateFormat.parse reads from the start and may ignore trailing text; it throws ParseException
    // when the start does not match the pattern.
    return dateFormat.parse(text);
  }

  /**
   * Writes minutes as "[D.]HH:MM:00": 90 gives "01:30:00", 1440 gives "1.00:00:00", and 1505 gives
   * "1.01:05:00".
   */
  public static void putMinutes(JSONObject obj, String key, int minutes) throws JSONException {
    StringBuilder sb = new StringBuilder();
    int hours = minutes / 60;
    minutes %= 60;
    if (hours >= 24) {
      int days = hours / 24;
      hours = hours % 24;
      sb.append(days);
      sb.append(".");
    }
    if (hours < 10) {
      sb.append("0");
    }
    sb.append(hours);
    sb.append(":");
    if (minutes < 10) {
      sb.append("0");
    }
    sb.append(minutes).append(":00");
    obj.put(key, sb.toString());
  }

  /**
   * Switch to the given time zone information
   *
   * @param ccUseOffset      true if the local time shall use given offset from UTC, or false for UTC itself
   * @param ccTimeZoneOffset of the Local time; only considered when <code>ccUseOffset = true</code>
   */
  public static synchronized void setTimeZone(boolean ccUseOffset, String ccTimeZoneOffset) {
    // Acts only on a change, so the debug line appears once per switch. It updates dateFormat,
    // which both parsing and formatting share.
    if (hasOffset != ccUseOffset || !offset.equals(ccTimeZoneOffset)) {
      MdgLog.debug(TAG, "Switching time zone information to ccTimeZoneOffsetString=" + ccTimeZoneOffset);
      hasOffset = ccUseOffset;
      offset = ccTimeZoneOffset;
      if (ccUseOffset) {
        // For example, "+01:00" gives GMT+01:00; TimeZone.getTimeZone returns GMT for an ID it
        // does not recognise.
        timeZone = TimeZone.getTimeZone("GMT" + ccTimeZoneOffset);
        dateFormat.setTimeZone(timeZone);
      } else {
        timeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);
      }
    }
  }

  public int getVersion() {
    // Fixed at 1 here; subclasses may override it.
    return 1;
  }

  public Callback getCallback() {
    return callback;
  }

  /**
   * A subclass describes one request through getMethod, buildBody, appendParams and parseResponse;
   * this class does no I/O itself.
   */
  public abstract String getMethod();

  public abstract JSONObject buildBody();

  public abstract void appendParams(Uri.Builder uri);

  protected void putIntArray(JSONObject o, String key, int[] values) throws JSONException {
    // A null array leaves the key out entirely.
    if (values != null) {
      JSONArray arr = new JSONArray();
      for (int i = 0; i < values.length; i++) {
        arr.put(i, values[i]);
      }
      o.put(key, arr);
    }
  }

  protected void putDate(JSONObject o, String key, Date date) throws JSONException {
    if (date != null) {
      String s;
      // Replies are parsed on their own threads, and the shared format is not thread-safe.
      synchronized (ControllerRequest.class) {
        s = dateFormat.format(date);
      }
      // UTC timestamps get a "Z" suffix; offset timestamps are written in local time with no
      // suffix.
      if (!hasOffset) {
        s += "Z";
      }
      o.put(key, s);
    }
  }

  /**
   * Turns the status code and raw body into a ControllerResponse, the type that Callback.onResult
   * receives.
   */
  public abstract ControllerResponse parseResponse(int responseCode, Object response) throws JSONException;

  public void setCallback(Callback callback) {
    this.callback = callback;
  }
}
