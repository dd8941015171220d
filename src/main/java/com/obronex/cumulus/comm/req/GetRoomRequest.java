/*
 * Requests one room from /api/rooms/{id} and parses the reply as a single room object, giving a
 * one-element room list.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetRoomRequest extends KeepAliveRequest {

    private final int roomId;

    public GetRoomRequest(int id) {
        roomId = id;
    }

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/rooms/{id}
        builder. appendPath("api"). appendPath("rooms"). appendPath("" + roomId);
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        // true means data must be a JSONObject.
        return new GetRoomsResponse(status, data, true);
    }
}
