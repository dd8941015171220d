/*
 * Requests the operating modes from /api/modes with the inherited request version and parses the
 * reply as an array of schedule entries.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetModesRequest extends KeepAliveRequest {

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/modes
        builder.appendPath("api").appendPath("modes");
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        return new GetModesResponse(status, data, false);
    }
}
