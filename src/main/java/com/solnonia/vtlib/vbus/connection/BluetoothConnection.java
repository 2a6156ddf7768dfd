/*
 * Adapts a connected Android BluetoothSocket to StreamConnection, passing stream access and close
 * straight to the socket.
 */
package com.solnonia.vtlib.vbus.connection;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection implements StreamConnection {

    private final BluetoothSocket socket;

    public BluetoothConnection(BluetoothSocket bluetoothSocket) {
        this.socket = bluetoothSocket;
    }

    @Override
    public InputStream getInputStream() {
        // An IOException from the socket is rethrown unchanged through sneakyThrow, so it leaves
        // this method although none is declared.
        try {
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
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception gets past the compiler. The method never returns; its return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
