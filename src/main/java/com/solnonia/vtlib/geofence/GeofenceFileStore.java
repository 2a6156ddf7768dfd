/*
 * Keeps plain-text files in the app's private files directory, each found by joining getFilesDir()
 * with a bare file name. writeFile skips a file that does not exist, so createFile must run first
 * for any write to land. readLines returns an empty list for a missing file. All three public
 * methods catch their exceptions and only print them, so none reaches the caller.
 */
package com.solnonia.vtlib.geofence;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;

public final class GeofenceFileStore {
    private Context context;

    public GeofenceFileStore(Context context) {
        this.context = context;
    }

    public final void createFile(String fileName) {
        try {

            File file = this.getFile(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only writes into a file that already exists.
    public final void writeFile(String fileName, String datas) {
        try {
            File file = this.getFile(fileName);
            if (!file.exists()) {
                return;
            }

            // Opened without append mode, so each call replaces the whole file, and writing an
            // empty string truncates it to zero length.
            FileOutputStream out = new FileOutputStream(file);
            try {
                Writer writer = new BufferedWriter(new OutputStreamWriter(out));
                writer.write(datas);
                writer.flush();
                writer.close();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final List<String> readLines(String fileName, boolean isFromAsset) {
        List<String> lines = CollectionsKt.emptyList();

        try {
            File file = this.getFile(fileName);
            if (!file.exists()) {
                return lines;
            }

            FileInputStream iStream = new FileInputStream(file);
            // Kotlin's readLines splits on line breaks and closes the reader. A final newline adds
            // no empty entry, so one newline-ended CSV line per event reads back as one element
            // per event.
            lines = CollectionsKt.toList(TextStreamsKt.readLines(new BufferedReader(new InputStreamReader(iStream))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    private final File getFile(String fileName) {
        String filePath = this.getFilePath(fileName);
        return new File(filePath);
    }

    private final String getFilePath(String fileName) {
        File filesDir = this.context.getFilesDir();
        return filesDir.getPath() + File.separator + fileName;
    }
}
