/*
 * Requests all rooms from /api/rooms and parses the reply as a JSON array, one Room per element,
 * in array order.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetRoomsRequest extends KeepAliveRequest {

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/rooms
        builder. appendPath("api"). appendPath("rooms");
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        return new GetRoomsResponse(status, data, false);
    }
}
