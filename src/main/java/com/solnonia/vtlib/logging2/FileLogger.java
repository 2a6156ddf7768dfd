/*
 * Appends crash reports and short tagged messages to a plain-text file in a fixed directory on
 * external storage, one file per week. Both writers get the file from getLogFile, which names it
 * after the Monday of the current week, so all writes in a week land in the same file.
 * deleteOldLogs prunes that directory by the date in each name. The writers are synchronized on
 * the class, so output from different threads does not interleave, and timestamps use GMT+8
 * whatever the device zone.
 */
package com.solnonia.vtlib.logging2;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.CloseableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public final class FileLogger {
    private final static String TAG = "a";

    private FileLogger() {
    }

    /**
     * Built once when the class is first loaded, so VtApplication.getInstance() must already
     * return the application by then.
     */
    private static String deviceHeader = VtApplication.getInstance().getString(AppResources.StringResources.app_name)
            + " Version " + AppVersionUtil.getAppVersion(VtApplication.getInstance());

    private static void writeReport(PrintWriter w, Throwable ex) {
        w.print("--------------------------\r\n");
        w.print(deviceHeader);
        w.print('\n');
        w.print("Exception Time: ");
        w.print(DateTime.now().withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT" + "+8:00"))));
        w.print('\n');
        w.print("Exception: ");
        w.print(ex.toString());
        w.print("\r\n\r\n");
        w.print("--------- Stack trace ----\r\n");
        ex.printStackTrace(w);
        w.print("--------------------------\r\n");
        w.print("--------- Cause ----------\r\n");

        // Only the direct cause gets its own section. Deeper causes appear in the "Caused by"
        // lines that printStackTrace writes.
        final Throwable cause = ex.getCause();
        if (cause != null) {
            w.print(cause.toString());
            w.print("\r\n\r\n");
            cause.printStackTrace(w);
        }

        w.print("\r\n\r\n");
        w.print("--------- Device ---------\r\n");
        w.print("Brand: ");
        w.print(Build.BRAND);
        w.print("\r\n");
        w.print("Device: ");
        w.print(Build.DEVICE);
        w.print("\r\n");
        w.print("Model: ");
        w.print(Build.MODEL);
        w.print("\r\n");
        w.print("Id: ");
        w.print(Build.ID);
        w.print("\r\n");
        w.print("Product: ");
        w.print(Build.PRODUCT);
        w.print("\r\n\r\n");
        w.print("--------- Firmware -------\r\n");
        w.print("SDK: ");
        w.print(Build.VERSION.SDK_INT);
        w.print("\r\n");
        w.print("Release: ");
        w.print(Build.VERSION.RELEASE);
        w.print("\r\n");
        w.print("Incremental: ");
        w.print(Build.VERSION.INCREMENTAL);
        w.print("VersionName: ");
        w.print("1.0");
        w.print("\r\n");
        w.print("VersionCode: ");
        w.print(1);
        w.print("\r\n");

        w.print("--------------------------\r\n");
        w.print("\r\n\r\n");
    }

    /**
     * Returns false when no log file is available or it cannot be opened, and true otherwise.
     * PrintWriter does not throw on write errors, so true does not confirm that the report reached
     * the disk.
     */
    public synchronized static boolean logException(Throwable ex) {
        File logFile = getLogFile();

        if (logFile != null) {
            FileOutputStream fos = null;
            PrintWriter writer = null;
            try {
                // Opens in append mode, so earlier reports in this week's file are kept.
                fos = new FileOutputStream(logFile, true);
                writer = new PrintWriter(fos);
                writeReport(writer, ex);
                writer.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Unable to open file: " + logFile.getAbsolutePath(), e);
                return false;
            } finally {
                CloseableUtils.closeQuietly(writer);
                CloseableUtils.closeQuietly(fos);
            }

        } else {
            return false;
        }

        return true;
    }

    public synchronized static boolean logMessage(final String tag, final String message) {

        File logFile = getLogFile();
        if (logFile != null) {
            FileOutputStream fos = null;
            PrintWriter writer = null;

            try {
                fos = new FileOutputStream(logFile, true);
                writer = new PrintWriter(fos);

                // Each message becomes a separator line followed by one line with the local date,
                // the full timestamp, the tag and the message.
                DateTime now = DateTime.now().withZone(
                        DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT" + "+8:00")));

                writer.print("--------------------------\r\n");
                writer.print(now.toLocalDate());
                writer.print("   ");
                writer.print(now.toDateTime());
                writer.print("   ");
                writer.print(tag);
                writer.print(" ");
                writer.print(message);
                writer.print("\r\n");
                writer.flush();

            } catch (FileNotFoundException e) {
                Log.e(TAG, "Unable to open file: " + logFile.getAbsolutePath(), e);
                return false;
            } finally {
                CloseableUtils.closeQuietly(writer);
                CloseableUtils.closeQuietly(fos);
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Get the log file.
     *
     * @return a File object for the current week's log file.
     */
    public static File getLogFile() {
        // Returns null when createNewFile throws, and also when the directory is missing and mkdir
        // fails. An existing file is left as it is, since createNewFile then just returns false.
        File file = Environment.getExternalStorageDirectory();
        File dir = new File(file.getAbsolutePath() + File.separator + "Haulwise ELD");
        File logFile = null;

        // mkdir creates only the last path level, so this relies on the external storage root
        // already existing.
        if ((dir.exists() || dir.mkdir())) {
            logFile = new File(dir.getAbsolutePath() + File.separator + buildLogFileName());
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Unable to create file: " + logFile.getAbsolutePath(), e);
                return null;
            }
        }
        return logFile;
    }

    /**
     * Delete log files whose date is more than 60 days old.
     */
    public static void deleteOldLogs() {
        // The first yyyy-MM-dd run found in a name dates the file, as in the names
        // buildLogFileName produces.
        final Pattern datePattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
        File file = Environment.getExternalStorageDirectory();
        File dir = new File(file.getAbsolutePath() + File.separator + "Haulwise ELD");

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();

            if (null != files) {

                for (File f : files) {
                    if (f.isFile()) {
                        Matcher m = datePattern.matcher(f.getName());
                        // Files with no date in their name keep this epoch default, which is
                        // always before today, so they are deleted too.
                        LocalDate fileDate = new LocalDate(0);

                        if (true == m.find()) {
                            fileDate = new LocalDate(m.group()).plusDays(60);
                        }

                        // A file dated D survives through D plus 60 days and is deleted from D
                        // plus 61 onward, since isBefore is strict.
                        if (fileDate.isBefore(LocalDate.now())) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the log file name.
     *
     * @return the log file name for the first day of the current week.
     */
    private static String buildLogFileName() {
        // In Joda's ISO week the minimum day is Monday, so on a Thursday the name uses that week's
        // Monday. All seven days of the week therefore write to the same exceptions_ file.
        LocalDate weekStart = LocalDate.now().dayOfWeek().withMinimumValue();
        return "exceptions_" + weekStart.toString("yyyy-MM-dd") + ".txt";
    }

    public static void logEvent(final String eventCategory, final String eventAction) {
        // Intentionally does nothing.
    }
}
