/*
 * Registers a push token with the controller through a PUT to api/notification/register. The body
 * sends the pairing id, the token, a level and the fixed platform "fcm". The request declares API
 * version 3 through getVersion, and the reply is kept as a PutNotificationRegisterResponse without
 * further parsing.
 */
package com.obronex.cumulus.comm.req;

import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class PutNotificationRegisterRequest extends ControllerRequest {
    private final JSONObject body;

    public PutNotificationRegisterRequest(String fcmToken, String pairingId, String level) throws JSONException {
        body = new JSONObject();
        body.put("pairing", pairingId);
        body.put("platform", "fcm");
        body.put("token", fcmToken);
        body.put("level", level);
    }

    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("notification").appendPath("register");
    }

    @Override
    public JSONObject buildBody() {
        return body;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) {
        return new PutNotificationRegisterResponse(statusCode, jsonValue);
    }
}
