/*
 * Requests all on/off devices from /api/onoffdevices at version 2 and parses the reply as a JSON
 * array, dropping entries without an id.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

import org.json.JSONException;

public class GetOnOffDevicesRequest extends KeepAliveRequest {
    
    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public void appendParams(Uri.Builder builder) {
        // /api/onoffdevices
        builder.appendPath("api").appendPath("onoffdevices");
    }

    @Override
    public ControllerResponse parseResponse(int status, Object data) throws JSONException {
        return new GetOnOffDevicesResponse(status, data, false);
    }

}
