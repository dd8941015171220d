package app.mdg;

/**
 * Callback for the reply to a request sent through PeerModule.
 */
public abstract class ResponseHandler 
{
    /**
     * reqId is the id that sendQuery returned for the request.
     */
    public abstract void onResponse(int reqId, String message);

    public abstract void onError(int reqId, String message, Throwable t);

}
