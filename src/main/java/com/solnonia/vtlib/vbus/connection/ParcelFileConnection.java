/*
 * Exposes a ParcelFileDescriptor as a StreamConnection. The constructor opens one input and one
 * output stream on the descriptor's single file descriptor, so every call returns those same two
 * stream objects.
 */
package com.solnonia.vtlib.vbus.connection;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Allows reading and writing to the connected ParcelFileDescriptor stream.
 */
public class ParcelFileConnection implements StreamConnection {

    private final ParcelFileDescriptor parcelFileDescriptor;
    private final FileInputStream in;
    private final FileOutputStream out;

    public ParcelFileConnection(ParcelFileDescriptor p) {
        this.parcelFileDescriptor = p;

        FileDescriptor fileDescriptor = p.getFileDescriptor();

        in = new FileInputStream(fileDescriptor);
        out = new FileOutputStream(fileDescriptor);
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() throws IOException {
        // Closes the input stream, the output stream and then the descriptor; an IOException from
        // an earlier close skips the later ones.
        in.close();
        out.close();
        parcelFileDescriptor.close();
    }
}
