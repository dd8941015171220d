package app.comm;

import org.json.JSONObject;

/**
 * A GET request without a body.
 */
public abstract class KeepAliveRequest extends ControllerRequest {

  @Override
  public String getMethod() {
    return "GET";
  }

  @Override
  public JSONObject buildBody() {
    // GET requests carry no body.
    return null;
  }
}
