/*
 * Loads a JSON config from the app asset named appcfg at startup and exposes its "rev" value; when
 * the asset is missing, unreadable or lacks that key, the built-in default revision stays in
 * place.
 */
package com.solnonia.vtlib.util;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppConfigLoader {

    private static org.json.JSONObject config;
    private static String revision = "deb89";

    public static String getRevision() { return revision; }

    public static void init(Application app)
    {
        loadConfig(app);
    }

    private static void loadConfig(Application app) {
        try {
            // Any exception is swallowed, so config may stay null, and a parse that succeeds
            // without "rev" sets config but leaves revision unchanged.
            config = new org.json.JSONObject(readAsset(app, "appcfg"));
            revision = config.getString("rev");
        }
        catch (Exception ex) {
        }
    }

    public static String readAsset(Application app, String filename) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        InputStream is = app.getAssets().open(filename);
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream(buffer.length);
            // Reads 1 KB chunks until read returns -1, then decodes all bytes at once so UTF-8
            // characters split across chunks stay intact.
            while ((len = is.read(buffer)) >= 0)
                bs.write(buffer, 0, len);

            return new String(bs.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }
}
