/*
 * Requests the api/world path as a keep-alive request and wraps the reply in a GetWorldResponse,
 * which splits it into the individual typed responses.
 */
package com.obronex.cumulus.comm.req;

import app.comm.KeepAliveRequest;
import app.comm.ControllerResponse;

import android.net.Uri;

public class GetWorldRequest extends KeepAliveRequest {
    /**
     * Base request, discover system name, serialNo, software version, etc.
     */
    @Override
    public void appendParams(Uri.Builder uri) {
        uri.appendPath("api").appendPath("world");
    }

    @Override
    public ControllerResponse parseResponse(int statusCode, Object jsonValue) {
        return new GetWorldResponse(statusCode, jsonValue);
    }
}
