/*
 * Adapts a java.net.Socket to StreamConnection, delegating stream access and close to the socket
 * in the same way as BluetoothConnection.
 */
package com.solnonia.vtlib.vbus.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection implements StreamConnection {

    private final Socket socket;

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() {
        try {
            // Socket.getInputStream throws IOException when the socket is closed or not connected;
            // sneakyThrow passes it on unwrapped from a method that declares none.
            return socket.getInputStream();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    // Rethrows the original exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
