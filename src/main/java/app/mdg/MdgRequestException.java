package app.mdg;

/**
 * MDG exception for a failed request.
 */
public class MdgRequestException extends MdgException 
{

    /**
     * Carries a message describing why the request failed.
     */
    public MdgRequestException(String message) {
        super(message);
    }

    public MdgRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    
}
