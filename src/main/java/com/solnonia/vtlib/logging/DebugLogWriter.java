/*
 * Appends timestamped text entries to weekly log files in one folder under external storage, and
 * can zip that folder. Each write method gets its file from getDebugLogFile or getPrefixedLogFile,
 * which create the folder and an empty file when they are missing. It then opens the file in
 * append mode, prints a block and closes both streams. The writes are static synchronized on this
 * class, so entries from concurrent callers don't interleave. File names carry the date of the
 * current week's Monday, so one week's entries share a file and a new file starts each Monday.
 */
package com.solnonia.vtlib.logging;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.util.FileUtils;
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

public final class DebugLogWriter {
    private static final String tag = "a";

    /**
     * Returns false if the file can't be resolved, in which case no stream is opened, or if it
     * can't be opened. The block holds a separator line, the local date, the full timestamp, the
     * type and the message, followed by the device brand, SDK level and release.
     */
    public static synchronized boolean writeDebugEntry(String type, String msg) {
        boolean success = true;
        File file = getDebugLogFile();
        if (file == null) return false;

        FileOutputStream outStream = null;
        PrintWriter out = null;
        try {
            // Opening in append mode keeps earlier entries in the weekly file.
            outStream = new FileOutputStream(file, true);
            out = new PrintWriter(outStream);
            DateTime dateTime = DateTime.now();
            out.print("--------------------------\r\n");
            out.print(dateTime.toLocalDate());
            out.print("   ");
            out.print(dateTime.toDateTime());
            out.print("   ");
            out.print(type);
            out.print(" ");
            out.print(msg);
            out.print("\r\n");
            out.print("--------------------------\r\n");
            out.print("\r\n\r\n");
            out.print("--------- " + "Firmware" + " -------\r\n");
            out.print("Brand: ");
            out.print(Build.BRAND);
            out.print("\r\n");
            out.print("SDK: ");
            out.print(Build.VERSION.SDK_INT);
            out.print("\r\n");
            out.print("Release: ");
            out.print(Build.VERSION.RELEASE);
            out.print("\r\n");
            out.print("--------- " + "Firmware" + " -------\r\n");
            // PrintWriter records print errors instead of throwing them. Only a
            // FileNotFoundException from opening the stream turns success to false.
            out.flush();
        } catch (FileNotFoundException e) {
            success = false;
            Log.e(tag, "Unable to open file: " + file.getAbsolutePath(), e);
        } finally {
            // Both closes sit in finally so the handle is released whatever happens above; either
            // reference may still be null if opening failed.
            FileUtils2.closeQuietly(out);
            FileUtils2.closeQuietly(outStream);
        }
        return success;
    }

    /**
     * Writes like writeDebugEntry but to the "IOSIx_" weekly file, without the leading separator
     * or device details. The Firmware separator follows the message directly, with no line break
     * between them.
     */
    public static synchronized boolean writeIosLog(String msg) {
        boolean success = true;
        File file = getPrefixedLogFile("IOSIx_");
        if (file == null) return false;

        FileOutputStream outStream = null;
        PrintWriter out = null;
        try {
            outStream = new FileOutputStream(file, true);
            out = new PrintWriter(outStream);
            DateTime dateTime = DateTime.now();
            out.print(dateTime.toLocalDate());
            out.print("   ");
            out.print(dateTime.toDateTime());
            out.print("   ");
            out.print(msg);
            out.print("--------- " + "Firmware" + " -------\r\n");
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
     * Writes one line per message to the "Vbus_data_" weekly file. The timestamp is shifted to a
     * fixed GMT+8 zone, so an instant at 02:00 UTC prints as 10:00 with a +08:00 offset.
     */
    public static synchronized boolean writeVbusLog(String msg) {
        boolean success = true;
        File file = getPrefixedLogFile("Vbus_data_");
        if (file == null) return false;

        FileOutputStream outStream = null;
        PrintWriter out = null;
        try {
            outStream = new FileOutputStream(file, true);
            out = new PrintWriter(outStream);
            DateTime dateTime = DateTime.now();
            TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
            out.print(dateTime.withZone(DateTimeZone.forTimeZone(timeZone)).toString());
            out.print("   ");
            out.print(msg);
            out.print("\r\n");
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
     * Returns null when the folder can neither be found nor created, or when createNewFile throws.
     * createNewFile returning false for an existing file is ignored, so that existing file is
     * returned for appending.
     */
    public static File getDebugLogFile() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "TruckerPath ELD");
        if (folder.exists() || folder.mkdir()) {
            File logFile = new File(folder.getAbsolutePath() + File.separator +
                    debugFileName());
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

    /**
     * Zips the whole log folder into "Unidentified.zip" at the external storage root. Returns null
     * when the folder is empty or when zipping throws.
     */
    public static File zipLogFolder() {
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root.getAbsolutePath() + File.separator + "TruckerPath ELD");
        if (folder.exists() || folder.mkdir()) {
            File[] fileList = folder.listFiles();
            int count = fileList.length;
            if (count < 1) {
                return null;
            }
            // Concatenating the File root uses its path string.
            String outPutPath = root + File.separator + "Unidentified.zip";
            try {
                FileUtils.zipFile(folder.getAbsolutePath(), outPutPath);
                return new File(outPutPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Works like getDebugLogFile, but the file name starts with the caller's prefix.
     */
    public static File getPrefixedLogFile(String prefixedFileName) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "TruckerPath ELD");
        if (folder.exists() || folder.mkdir()) {
            File logFile = new File(folder.getAbsolutePath() + File.separator +
                    prefixedFileName(prefixedFileName));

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

    private static String debugFileName() {
        // dayOfWeek().withMinimumValue() moves to Monday of the current ISO week: a Sunday maps
        // back six days, and a Monday maps to itself.
        LocalDate monday = LocalDate.now().dayOfWeek().withMinimumValue();
        return "Debug_" + monday.toString("yyyy-MM-dd") + ".txt";
    }

    private static String prefixedFileName(String prefixedFileName) {
        // For example, the prefix "Vbus_data_" gives "Vbus_data_" followed by that Monday's
        // yyyy-MM-dd date and ".txt".
        LocalDate monday = LocalDate.now().dayOfWeek().withMinimumValue();
        return prefixedFileName + monday.toString("yyyy-MM-dd") + ".txt";
    }


}
