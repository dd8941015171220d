package com.trifork.mdg;

import app.mdg.StreamTransport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native Lua runtime that talks to a real controller. The runtime is not
 * available here, so creating it fails with an exception and the app falls back to the demo peer.
 */
public class LuaVM implements StreamTransport {

    public LuaVM(String user, String inDir, String outDir) {
        throw new UnsupportedOperationException("The native Lua runtime is not available");
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
