/*
 * The input and output byte streams that the multiplexer reads packets from and writes them to,
 * plus close.
 */
package app.mdg;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamTransport {
    public OutputStream getOutputStream();

    public InputStream getInputStream();

    public void close();
}
