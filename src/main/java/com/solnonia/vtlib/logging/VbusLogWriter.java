/*
 * Appends type-and-message entries to a weekly "VBUS_" file in the same external storage folder
 * that DebugLogWriter uses, timestamped in a fixed GMT+8 zone. writeVbusEntry gets the file from
 * getVbusLogFile, which creates the folder and file if needed, then appends one separated block
 * and closes the streams. The lock is this class, not DebugLogWriter, so the two classes' writes
 * are not serialized against each other.
 */
package com.solnonia.vtlib.logging;

import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class VbusLogWriter {
    /**
     * Uses DebugLogWriter's simple name, so errors from here are logged under that tag.
     */
    private static final String tag = DebugLogWriter.class.getSimpleName();

    /**
     * Returns false only when the file is null or can't be opened. Print errors are recorded by
     * PrintWriter rather than thrown, so they don't change the result.
     */
    public static synchronized boolean writeVbusEntry(String type, String msg) {
        boolean success = true;
        File file = getVbusLogFile();
        if (file == null) return false;

        FileOutputStream outStream = null;
        PrintWriter out = null;
        try {
            outStream = new FileOutputStream(file, true);
            out = new PrintWriter(outStream);
            DateTime dateTime = DateTime.now();
            TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
            out.print("--------------------------\r\n");
            // The date and the timestamp both use the shifted zone, so the date can differ from
            // the device's local date: 20:00 UTC prints as the next day.
            out.print(dateTime.withZone(DateTimeZone.forTimeZone(timeZone)).toLocalDate());
            out.print("   ");
            out.print(dateTime.withZone(DateTimeZone.forTimeZone(timeZone)).toDateTime());
            out.print("   ");
            out.print(type);
            out.print(" ");
            out.print(msg);
            out.print("\r\n");
            out.print("--------------------------\r\n");
            out.print("\r\n\r\n");
            out.flush();
        } catch (FileNotFoundException e) {
            success = false;
            Log.e(tag, "Unable to open file: " + file.getAbsolutePath(), e);
        } finally {
            FileUtils2.closeQuietly(out);
            FileUtils2.closeQuietly(outStream);
        }
        return success;
    }

    /**
     * Returns null when the folder can't be found or created, or when createNewFile throws. An
     * existing file is reused as is.
     */
    public static File getVbusLogFile() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "TruckerPath ELD");
        if (folder.exists() || folder.mkdir()) {
            File logFile = new File(folder.getAbsolutePath() + File.separator +
                    vbusFileName());
            try {
                logFile.createNewFile();

                return logFile;
            } catch (IOException e) {
                Log.e(tag, "Unable to create file: " + logFile.getAbsolutePath(), e);
                return null;
            }
        }

        return null;
    }

    private static String vbusFileName() {
        // Names the file after Monday of the current ISO week, so each week gets its own "VBUS_"
        // file.
        LocalDate monday = LocalDate.now().dayOfWeek().withMinimumValue();
        return "VBUS_" + monday.toString("yyyy-MM-dd") + ".txt";
    }
}
