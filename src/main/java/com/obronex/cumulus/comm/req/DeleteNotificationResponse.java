/*
 * Carries only the status and raw data of a pairing delete reply.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerResponse;

public class DeleteNotificationResponse extends ControllerResponse {

    protected DeleteNotificationResponse(int status, Object data) {
        super(status, data);
    }
}
