/*
 * Requests one on/off device from /api/onoffdevices/{id} at version 2 and parses the reply as a
 * single device object.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetOnOffDeviceRequest extends KeepAliveRequest {

    private final int deviceId;

    public GetOnOffDeviceRequest(int id) {
        deviceId = id;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/onoffdevices/{id}
        builder.appendPath("api").appendPath("onoffdevices").appendPath(String.valueOf(deviceId));
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        // true makes GetOnOffDevicesResponse cast the data to one JSONObject, so the result list
        // holds zero or one device.
        return new GetOnOffDevicesResponse(status, data, true);
    }

}
