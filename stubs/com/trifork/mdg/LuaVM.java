package com.trifork.mdg;

import app.mdg.StreamTransport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native Lua runtime that talks to a real controller. The runtime is not
 * available here, nor are its Lua files (/luafiles/ on the class path): LuaFileInstaller fails to
 * copy them before this class is created, so the app falls back to the demo peer. Creating it
 * fails with an exception as well.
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
