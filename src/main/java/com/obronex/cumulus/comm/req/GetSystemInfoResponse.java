/*
 * Parses the controller's system-info JSON into final fields exposed through getters. Only "name"
 * is required; the other keys use org.json opt defaults, so a missing number becomes NaN or 0
 * rather than null. The controller time is parsed through ControllerRequest.parseDate. The time
 * zone is then taken from ControllerRequest's UTC flag and offset, not from this JSON. A date
 * parse failure aborts construction with a RuntimeException.
 */
package com.obronex.cumulus.comm.req;

import app.climate.Diagnostics;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import app.mdg.MdgLog;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSystemInfoResponse extends ControllerResponse {
    private final String name;
    private final String version;
    private final Double cpuLoadPercentage;
    private final Integer memoryLoadPercentage;
    private final String serialNo;
    private final Integer wifiSignalStrengthDb;
    private final int uptime;
    private final Double pingCallTime;
    private final String uptimeString;
    private final Date systemTime;
    private final TimeZone timeZone;
    private final boolean autoUpdateSoftware;
    private final boolean limitPauseDuration;
    private final String brandingType;

    protected GetSystemInfoResponse(int statusCode, Object jsonValue) throws JSONException {
        super(statusCode, jsonValue);
        JSONObject jo = (JSONObject) jsonValue;

        // getString throws JSONException when "name" is absent, so the whole response fails to
        // build.
        name = jo.getString("name");
        brandingType = jo.optString("brandingType");
        // A missing flag counts as true here, while a missing autoUpdateSoftware defaults to
        // false.
        limitPauseDuration = jo.optBoolean("limitPauseDuration", true);
        uptime = optTimeOfDay(jo, "uptime");
        uptimeString = jo.optString("uptime");
        // optDouble gives NaN for a missing key and optInt gives 0, and both results are boxed, so
        // these four getters never return null.
        cpuLoadPercentage = jo.optDouble("cpuLoadPercentage");
        memoryLoadPercentage = jo.optInt("memoryLoadPercentage");
        pingCallTime = jo.optDouble("pingCallTime");
        wifiSignalStrengthDb = jo.optInt("wifiSignalStrengthDb");
        version = jo.optString("version");
        serialNo = jo.optString("serialNo", null);
        String strSystemtime = jo.optString("systemTime", null);
        try {
            systemTime = ControllerRequest.parseDate(strSystemtime);
            // The zone is resolved only after the date parses, inside the same try, so a
            // ParseException skips it and the constructor throws.
            timeZone = resolveTimeZone();
        } catch (ParseException e) {
            throw new RuntimeException("Failed parsing CC localtime. No time stuff can work with this...", e);
        }
        autoUpdateSoftware = jo.optBoolean("autoUpdateSoftware");
    }

    private TimeZone resolveTimeZone() {
        TimeZone tz;
        // In UTC mode the device's default zone is used; otherwise the offset is appended to
        // "GMT", so an offset of "+01:00" yields the zone "GMT+01:00".
        if (ControllerRequest.isUtc()) {
            tz = TimeZone.getDefault();
        } else {
            String offset = ControllerRequest.getOffset();
            try {
                tz = TimeZone.getTimeZone("GMT" + offset);
            } catch (Exception e) {
                String msg = "Could not parse timezone offset from CC: " + offset;
                MdgLog.error("GetSystemInfoResponse", msg, e);
                Diagnostics.logAndSend(msg);
                tz = TimeZone.getDefault();
            }
        }
        return tz;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Double getCpuLoadPercentage() {
        return cpuLoadPercentage;
    }

    public Date getSystemTime() {
        return systemTime;
    }

    public Integer getMemoryLoadPercentage() {
        return memoryLoadPercentage;
    }

    public String getName() {
        return name;
    }

    public Double getPingCallTime() {
        return pingCallTime;
    }

    public String getUptimeString() {
        return uptimeString;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public int getUptime() {
        return uptime;
    }

    public String getVersion() {
        return version;
    }

    public Integer getWifiSignalStrengthDb() {
        return wifiSignalStrengthDb;
    }

    public boolean getLimitPauseDuration() {
        return limitPauseDuration;
    }
}
