/*
 * Builds a version 3 DELETE request for /api/remote/pairings/{pairingId} with an empty JSON body,
 * and wraps the reply in a DeleteNotificationResponse.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONObject;

public class DeleteNotificationRequest extends ControllerRequest {

    private final String pairingId;

    public DeleteNotificationRequest(String pairingId) {
        this.pairingId = pairingId;
    }

    @Override
    public void appendParams(Uri.Builder builder) {
        // The pairing id is appended as one path segment; Uri.Builder.appendPath encodes it, so a
        // slash in the id does not add a path level.
        builder.appendPath("api").appendPath("remote").appendPath("pairings")
            .appendPath(pairingId);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }

    @Override
    public JSONObject buildBody() {
        return new JSONObject();
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) {
        return new DeleteNotificationResponse(status, data);
    }
}
