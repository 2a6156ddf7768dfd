package com.solnonia.vtlib.vbus.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte stream to a vehicle-bus device (Bluetooth socket, TCP socket, USB accessory).
 */
public interface StreamConnection extends java.io.Closeable {
    InputStream getInputStream();

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
