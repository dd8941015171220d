package com.obronex.cumulus.comm.req;

import app.comm.ScheduleResponse;

/**
 * Holds only the status and raw JSON; nothing is parsed from the reply.
 */
public class PutNotificationRegisterResponse extends ScheduleResponse {
    protected PutNotificationRegisterResponse(int statusCode, Object jsonValue) {
        super(statusCode, jsonValue);
    }
}
