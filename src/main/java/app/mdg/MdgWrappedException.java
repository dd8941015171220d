package app.mdg;

/**
 * MDG exception class used to wrap another exception.
 */
    
public class MdgWrappedException extends MdgException 
{
    public MdgWrappedException() {
    }

    /**
     * The cause's own message becomes this exception's message.
     */
    public MdgWrappedException(Throwable cause) {
        super(cause);
    } 
}
