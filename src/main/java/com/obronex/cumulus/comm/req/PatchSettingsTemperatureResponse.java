package com.obronex.cumulus.comm.req;

import app.comm.ScheduleResponse;

/**
 * Keeps only the status and raw reply; no fields are parsed.
 */
public class PatchSettingsTemperatureResponse extends ScheduleResponse {
    public PatchSettingsTemperatureResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
    }
}
