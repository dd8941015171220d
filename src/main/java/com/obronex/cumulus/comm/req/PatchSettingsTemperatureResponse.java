/*
 * Keeps the status code and raw JSON of the settings PATCH reply without reading any field from
 * it.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

public class PatchSettingsTemperatureResponse extends ControllerResponse {
    public PatchSettingsTemperatureResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
    }
}
