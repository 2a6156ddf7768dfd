/*
 * Converts objects to and from byte arrays with standard Java serialization. serializeObject
 * returns null when writing fails, for example for a value that is not Serializable.
 * deserializeObject returns null when the bytes cannot be read or name a class that is not
 * available. Both failures are logged.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ObjectSerializer {

    public static byte[] serializeObject(Object object) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // Closing the stream flushes buffered data into bos before toByteArray reads it.
            out.close();

            return bos.toByteArray();
        } catch (IOException e) {
            Log.e("serializeObject", "error", e);
        }
        return null;
    }

    public static Object deserializeObject(byte[] bytes) {
        Object object = null;
        try {
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            object = in.readObject();
            in.close();
        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "class not found error", e);
        } catch (IOException e) {
            Log.e("deserializeObject", "io error", e);
        }
        return object;
    }
}
