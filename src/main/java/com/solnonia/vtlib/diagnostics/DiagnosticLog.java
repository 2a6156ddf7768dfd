/*
 * Appends plain-text entries to a weekly diagnostics file in a fixed folder on external storage.
 * Each public logging method follows the same path: getDiagnosticsFile picks this week's file, an
 * append stream is opened, a private writer formats the entry, and the stream is flushed and
 * closed. The logging methods are synchronized on the class, so their entries never interleave;
 * getDiagnosticsFile and deleteOldFiles are not. writeSystemInfo gathers user, vehicle, GPS and
 * device data from the application component, the foreground session and sticky EventBus events.
 * deleteOldFiles removes files whose name date is more than 14 days old.
 */
package com.solnonia.vtlib.diagnostics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.DeviceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Provides methods for logging exceptions and writing system diagnostics.
 */
final public class DiagnosticLog {

  private static final String TAG = "a";

  /**
   * Computed once when the class is first loaded, so the application instance must already exist
   * by then.
   */
  private static String versionInfo;

  private DiagnosticLog() {
  }

  static {
    versionInfo = VtApplication.getInstance().getString(R.string.app_name) + " Version " + AppVersionUtil.getVersionName(VtApplication.getInstance());
  }

  /**
   * Logs an exception to the external storage if available.
   *
   * @param message the string message
   * @param e the exception
   * @return true if the log completed, false otherwise
   */
  public static synchronized boolean logException(String message, Throwable e) {
    // A null file means the folder or file could not be created; the method then writes nothing
    // and returns false.
    File diagnosticsFile = getDiagnosticsFile();

    if (diagnosticsFile != null) {
      FileOutputStream fos = null;
      PrintWriter pw = null;

      try {
        // Append mode keeps the earlier entries already in this week's file.
        fos = new FileOutputStream(diagnosticsFile, true);
        pw = new PrintWriter(fos);

        writeException(pw, message, e);
        // PrintWriter does not throw on write errors, so true only means the file opened. The
        // finally block still runs after the return value is chosen.
        pw.flush();
        return true;
      } catch (FileNotFoundException e1) {
        Log.e(TAG, "Unable to open file: " + diagnosticsFile.getAbsolutePath(), e1);
        return false;
      } finally {
        FileUtils2.closeQuietly(pw);
        FileUtils2.closeQuietly(fos);
      }
    }

    return false;
  }

  /**
   * Appends a message to the diagnostics log on the external storage if available.
   *
   * @param message the string message
   * @return true if the log completed, false otherwise
   */
  public static synchronized boolean logMessage(String message) {
    File diagnosticsFile = getDiagnosticsFile();

    if (diagnosticsFile != null) {
      FileOutputStream fos = null;
      PrintWriter pw = null;

      try {
        fos = new FileOutputStream(diagnosticsFile, true);
        pw = new PrintWriter(fos);

        // Same output as logConnectMessage(message, false): the message line with no start header.
        writeConnectMessage(pw, message, false);
        pw.flush();
        return true;
      } catch (FileNotFoundException e1) {
        Log.e(TAG, "Unable to open file: " + diagnosticsFile.getAbsolutePath(), e1);
        return false;
      } finally {
        FileUtils2.closeQuietly(pw);
        FileUtils2.closeQuietly(fos);
      }
    }

    return false;
  }

  /**
   * Appends a message to the diagnostics log, optionally preceded by a connection start header.
   *
   * @param message the string message
   * @param bStart whether to write the start header first
   * @return true if the log completed, false otherwise
   */
  public static synchronized boolean logConnectMessage(String message, boolean bStart) {
    File diagnosticsFile = getDiagnosticsFile();

    if (diagnosticsFile != null) {
      FileOutputStream fos = null;
      PrintWriter pw = null;

      try {
        fos = new FileOutputStream(diagnosticsFile, true);
        pw = new PrintWriter(fos);

        writeConnectMessage(pw, message, bStart);
        pw.flush();
        return true;
      } catch (FileNotFoundException e1) {
        Log.e(TAG, "Unable to open file: " + diagnosticsFile.getAbsolutePath(), e1);
        return false;
      } finally {
        FileUtils2.closeQuietly(pw);
        FileUtils2.closeQuietly(fos);
      }
    }

    return false;
  }

  /**
   * Writes a message, optionally preceded by a connection start header with the current time.
   *
   * @param pw the writer
   * @param message the string message
   * @param bStart whether to write the start header first
   */
  private static void writeConnectMessage(PrintWriter pw, String message, boolean bStart) {
    if (bStart) {
      // The header and timestamp mark where a new connection's messages begin in the shared file.
      pw.print("----------------- start connect --------------\r\n");
      pw.print(DateTime.now());
      pw.print("\r\n");
    }
    // A null message is written as the text "null".
    pw.print("" + message);
    pw.print("\r\n");

  }

  /**
   * Writes an exception entry with the current time.
   *
   * @param pw the writer
   * @param message the string message
   * @param e the exception
   */
  private static void writeException(PrintWriter pw, String message, Throwable e) {
    pw.print("----------------- Sync Exception --------------\r\n");
    pw.print("Exception Time: ");
    pw.print(DateTime.now());
    pw.print('\n');
    pw.print("Message: ");
    pw.print(message);
    pw.print("\r\n");
    pw.print("Exception: ");
    // toString gives only the exception class and message, not a stack trace.
    pw.print(e.toString());
    pw.print("\r\n\r\n");
  }

  /**
   * Logs system diagnostics to the external storage if available.
   */
  public static synchronized boolean logDiagnostics() {
    File diagnosticsFile = getDiagnosticsFile();

    if (diagnosticsFile != null) {
      FileOutputStream fos = null;
      PrintWriter pw = null;

      try {
        fos = new FileOutputStream(diagnosticsFile, true);
        pw = new PrintWriter(fos);

        // Exceptions from writeSystemInfo, such as a missing session or sticky event, are not
        // caught here and propagate to the caller.
        writeSystemInfo(pw);
        pw.flush();
        return true;
      } catch (FileNotFoundException e) {
        Log.e(TAG, "Unable to open file: " + diagnosticsFile.getAbsolutePath(), e);
        return false;
      } finally {
        FileUtils2.closeQuietly(pw);
        FileUtils2.closeQuietly(fos);
      }
    }

    return false;
  }

  /**
   * Every lookup runs before anything is printed, so a failure while gathering data writes
   * nothing. A failure while printing, such as a null user, can leave a partial block in the file.
   */
  private static void writeSystemInfo(PrintWriter pw) {
    AppComponent appComponent = VtApplication.getInstance().getAppComponent();

    SessionManager sessionManager = appComponent.getSessionManager();
    IUserSession userSession = sessionManager.getForegroundSession();

    AssetManager assetManager = appComponent.getAssetManager();
    UserPermissionChecker userPermissionChecker = appComponent.getUserPermissionChecker();

    IUserPreferences userPreferences = userSession.getPreferences();

    Account user = appComponent.authenticationUtil().getAccountByUserId(userPreferences.getUserServerId());

    User driverUser = userPermissionChecker.getUser(userPreferences.getUserServerId());
    IAsset vehicle = assetManager.getPrimaryAsset(userSession);

    GpsLocation gpsLocation = sessionManager.getEitherDeviceGps();
    GpsLocationInfo phoneGps = sessionManager.getMobileDeviceGps();


    // Trailer data comes from the hours-of-service record for the current moment.
    IDriverDaily driverDaily = userSession.getHosAlgorithm().getDriverDaily(DateTime.now());

    // Requires a VbusDataHolder sticky event to have been posted; without one, getStickyEvent
    // returns null and this line throws.
    VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
    boolean isGpsEnabled = ((LocationManager) VtApplication.getInstance().getBaseContext()
        .getSystemService(Context.LOCATION_SERVICE))
        .isProviderEnabled(LocationManager.GPS_PROVIDER);


    AccountManager am = appComponent.getAccountManager();
    ConnectionStatusHolder connectionStatusHolder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
    // Defaults to not connected. Any exception while reading the status, including a missing
    // sticky event, leaves it false, so the ELD GPS line is left out.
    boolean bConnect = false;
    try {
      bConnect = connectionStatusHolder.getConnectionStatus().isConnected();
    } catch (Exception ex) {
    }

    pw.print("\r\n");
    pw.print("----------------- start generate info -----------\r\n");
    pw.print(DateTime.now());
    pw.print("\r\n");
    pw.print("-------------------- user info ------------------\r\n");
    writeLabel(pw, "Account Info:");
    pw.print(am.getUserData(user, "ACCOUNT_NAME"));
    pw.print("\r\n");
    writeLabel(pw, "Account ID:");
    pw.print(am.getUserData(user, "ACCOUNT_ID"));
    pw.print("\r\n");

    writeLabel(pw, "User Name:");
    pw.print(driverUser.getEmail());
    pw.print("\r\n");
    writeLabel(pw, "User ID:");
    pw.print(userPreferences.getUserServerId());
    pw.print("\r\n");
    writeLabel(pw, "User Email:");
    pw.print(driverUser.getEmail());
    pw.print("\r\n");

    writeLabel(pw, "Vehicle Name:");
    // Without a primary asset, each vehicle field is printed empty.
    pw.print(vehicle == null ? "" : vehicle.getName());
    pw.print("\r\n");
    writeLabel(pw, "Vehicle ID:");
    pw.print(vehicle == null ? "" : vehicle.getLocalId());
    pw.print("\r\n");
    writeLabel(pw, "Vehicle VIN:");
    pw.print(vehicle == null ? "" : vehicle.getVin());
    pw.print("\r\n");
    writeLabel(pw, "Vehicle Type:");
    pw.print(vehicle == null ? "" : vehicle.getPortType());
    pw.print("\r\n");
    writeLabel(pw, "Trailer Info:");
    // Trailers are joined with a bare newline, so a second trailer starts a new line below the
    // label column.
    pw.print(TextUtils.join("\n", driverDaily.getListOfTrailersUsed().toArray()));
    pw.print("\r\n");
    writeLabel(pw, "Phone GPS:");
    pw.print(phoneGps.getLatitude() + "    " + phoneGps.getLongitude() + "   " + phoneGps.getLocationString(false));
    pw.print("\r\n");
    // The ELD position is printed only while a connection is reported, because gpsLocation comes
    // from either device.
    if (bConnect) {
      writeLabel(pw, "ELD GPS:");
      pw.print(gpsLocation.getLatitude() + "    " + gpsLocation.getLongitude() + "   " + gpsLocation.getLocationString(false));
      pw.print("\r\n");
    }
    writeLabel(pw, "GPS on:");
    pw.print(isGpsEnabled);
    pw.print("\r\n");

    pw.print("-------------------- device info ------------------\r\n");
    writeLabel(pw, "Brand:");
    pw.print(Build.BRAND);
    pw.print("\r\n");
    writeLabel(pw, "Model:");
    pw.print(Build.MODEL);
    pw.print("\r\n");
    writeLabel(pw, "SDK:");
    pw.print(Build.VERSION.SDK_INT);
    pw.print("\r\n");
    writeLabel(pw, "Release:");
    pw.print(Build.VERSION.RELEASE);
    pw.print("\r\n");
    writeLabel(pw, "versionName:");
    pw.print(versionInfo);
    pw.print("\r\n");
    writeLabel(pw, "has SIM Card:");
    pw.print(DeviceUtils.hasSimCard());
    pw.print("\r\n");
    writeLabel(pw, "Is Table:");
    pw.print(DeviceUtils.isTablet(VtApplication.getInstance().getBaseContext()));
    pw.print("\r\n");

    pw.print("--------------------  ELD  info  ------------------\r\n");
    writeLabel(pw, "Firmware Version:");
    pw.print(vbusData.getFirmwareVersion());
    pw.print("\r\n");
    pw.print("----------------- end generate info ---------------\r\n");
    pw.print("\r\n\r\n");
  }

  // Writes the label padded with spaces to a width of 25 characters.
  private static void writeLabel(PrintWriter printWriter, String label) {
    printWriter.print(label);
    StringBuffer sb = new StringBuffer();
    // Pads the label to 25 columns so values line up. For example, "User ID:" has 8 characters and
    // gets 17 spaces; a label of 25 or more characters gets none.
    for (int i = 0; i < 25 - label.length(); i++) sb.append(" ");
    printWriter.print(sb);
  }

  /**
   * @return the diagnostics log file for the current week, or null if it cannot be created
   */
  public static File getDiagnosticsFile() {

    // mkdir creates only this last folder, so the external storage root must already exist.
    File logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TruckerPath ELD");

    // The file is used only if the folder already exists or was just created.
    if (logDir.exists() || logDir.mkdir()) {
      File logFile = new File(logDir.getAbsolutePath() + File.separator + buildFileName());
      try {
        // createNewFile returns false when the file already exists, and that result is ignored.
        // The existing file is returned and appended to.
        logFile.createNewFile();
      } catch (IOException e) {
        Log.e(TAG, "Unable to create file: " + logFile.getAbsolutePath(), e);
        return null;
      }

      return logFile;
    }

    return null;
  }

  /**
   * Deletes old diagnostic log files from the external storage if available.
   */
  public static void deleteOldFiles() {
    // Only the first yyyy-MM-dd match in each file name is used as that file's date.
    Pattern dateRegex = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    File logDir = Environment.getExternalStorageDirectory();
    logDir = new File(logDir.getAbsolutePath() + File.separator + "TruckerPath ELD");

    if (logDir.exists()) {
      if (logDir.isDirectory()) {
        // listFiles returns null when the folder cannot be read, in which case nothing is deleted.
        final File[] files = logDir.listFiles();

        if (files == null) {
          return;
        }

        for (File file : files) {
          if (file.isFile()) {
            Matcher matcher = dateRegex.matcher(file.getName());
            // Files with no date in their name keep this epoch-based date, so they are always
            // deleted.
            LocalDate lastDateOfFile = new LocalDate(0);

            if (matcher.find()) {
              // A file is kept until 14 days after its name date. With name date D, it survives
              // through D+14 and is deleted from D+15 on. The current week's file is dated at most
              // six days back, so it is never removed.
              lastDateOfFile = new LocalDate(matcher.group()).plusDays(14);
            }

            if (lastDateOfFile.isBefore(LocalDate.now())) {
              file.delete();
            }
          }
        }
      }
    }
  }

  /**
   * withMinimumValue moves today to the Monday of the ISO week, so every call in the same week
   * yields the same name. On a Thursday, for example, the name carries that week's Monday date,
   * and all entries from Monday to Sunday share one file.
   */
  private static String buildFileName() {
    return "diags_"
        + LocalDate.now()
        .dayOfWeek()
        .withMinimumValue()
        .toString("yyyy-MM-dd")
        + ".txt";
  }
}
