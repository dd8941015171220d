/*
 * Holds the zone PATCH reply's status and JSON; the single flag is accepted but not passed on.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

public class PatchZoneResponse extends ControllerResponse {
    public PatchZoneResponse(int statusCode, Object jsonValue, boolean single) {
        super(statusCode, jsonValue);
    }
}
