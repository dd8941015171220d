/*
 * Root unchecked exception for the package; its constructors are protected, so callers throw
 * subclasses such as the request and wrapped exceptions instead.
 */
package app.mdg;

/**
 * Base runtime exception of the MDG layer.
 */    
public class MdgException extends RuntimeException 
{
    protected MdgException() 
    {

    }

    protected MdgException(String message) 
    {
        super(message);
    }

    protected MdgException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    protected MdgException(Throwable cause) 
    {
        super(cause);
    }
}
