package com.solnonia.vtlib.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseableUtils {

    /** Closes the stream, ignoring a null stream and any error on close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the data was written before
        }
    }
}
