/*
 * Keeps only the status code and raw JSON of the registration reply, reading no fields.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

public class PutNotificationRegisterResponse extends ControllerResponse {
    protected PutNotificationRegisterResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
    }
}
