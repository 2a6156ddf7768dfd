/*
 * Static helpers that append text records to files on external storage and read them back.
 * saveLogRecord sends each record to a file for one id and one day inside a directory for that
 * day, and stores the chosen name in a shared static field that getCurrentLogFile later reads. The
 * ELD status helpers append to, load from and delete one fixed status file under the logs
 * directory. Every write goes through writeToFile, which checks the storage permission first and
 * reports failure by returning false rather than throwing.
 */
package com.solnonia.vtlib.services.service_logs;

import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.storage.StoragePaths;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogFileWriter {

    private static final String tag = FileLogger.class.getSimpleName();

    /**
     * Name of the file most recently chosen by saveLogRecord, kept for getCurrentLogFile; there is
     * one value for the whole process.
     */
    private static String currentFileName = "";
    
    /**
     * Builds the name from the local date and the id, so id 42 gives "<yyyy-MM-dd>-42.txt" inside
     * a directory with the same date under StoragePaths.dataDir, and every record for one id on
     * one day is appended to the same file. SimpleDateFormat uses the device's default time zone,
     * so files roll over at local midnight.
     */
    public static boolean saveLogRecord(LogRecord record, Long logId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date(System.currentTimeMillis()));
        String fileName = currentDate + "-" + logId + ".txt";
        File dataDir = new File(StoragePaths.dataDir);
        File todayDir = new File(dataDir, currentDate);
        if (!todayDir.exists() || !todayDir.isDirectory()) {
            todayDir.mkdirs();
        }
        currentFileName = fileName;
        return writeToFile(todayDir.getAbsolutePath(), fileName, record.toString());
    }

    /**
     * Rebuilds today's path from a fixed external-storage directory and the last name set by
     * saveLogRecord, so it names a real log file only after a save has run in this process; the
     * returned file need not exist.
     */
    public static File getCurrentLogFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date(System.currentTimeMillis()));
        String path = "/sdcard/Example Carrier ELD Datas/" + currentDate + "/" + currentFileName;
        return new File(path);
    }

    /**
     * Appends msg to dir/fileName and creates any missing directories; the stream opens in append
     * mode, so repeated calls add text rather than replace it. Returns false without writing when
     * the storage permission group is not granted, or when opening or writing fails.
     */
    public static boolean writeToFile(String dir, String fileName, String msg) {
        if (!PermissionRequester.isGranted(VtApplication.getInstance(), PermissionGroup.Storage)) {
            Log.e("apollo", "write external storage permission denied");
            return false;
        }
        File saveDir = new File(dir);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        File saveFile = new File(dir, fileName);
        BufferedWriter output = null;
        try {
            FileOutputStream fous = new FileOutputStream(saveFile.getAbsolutePath(), true);
            output = new BufferedWriter(new OutputStreamWriter(fous));
            output.write(msg);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered text to disk, so it runs on every path, including the
            // successful return above.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean saveDataCollectionLog(LogTextSource logTextSource) {
        return writeToFile(StoragePaths.logsDir, "data-collection.log", logTextSource.getText());
    }

    public static boolean saveEldStatus(com.solnonia.vtlib.services.service_logs.model.LogRecord record) {
        return writeToFile(StoragePaths.logsDir, "eld_status_file.txt", record.toString());
    }

    /**
     * Parses each line of the status file into a record and drops lines that parseEldStatusLine
     * rejects. A missing file gives an empty list, and a read error returns the records gathered
     * before it.
     */
    public static List<com.solnonia.vtlib.services.service_logs.model.LogRecord> loadEldStatusRecords() {
        List<com.solnonia.vtlib.services.service_logs.model.LogRecord> resultList = new ArrayList<>();
        File statusFile = new File(StoragePaths.logsDir, "eld_status_file.txt");
        if (statusFile.exists() && statusFile.isFile()) {
            try {
                FileInputStream instream = new FileInputStream(statusFile);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                while ((line = buffreader.readLine()) != null) {
                    com.solnonia.vtlib.services.service_logs.model.LogRecord record = parseEldStatusLine(line);
                    if (record == null) continue;
                    resultList.add(record);
                }
                instream.close();
                return resultList;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * Field order is version|driverId|assetServerId|comment|recordType|remark. assetServerId must
     * parse as long and recordType as int, or null is returned. The split keeps trailing empty
     * fields, so an empty remark at line end is read as an empty string.
     */
    private static com.solnonia.vtlib.services.service_logs.model.LogRecord parseEldStatusLine(String line) {
        if (line != null) {
            try {
                String[] splits = line.split("\\|", -1);
                String version = splits[0];
                String driverId = splits[1];
                String assetServerId = splits[2];
                String comment = splits[3];
                String recordType = splits[4];
                String remark = splits[5];
                com.solnonia.vtlib.services.service_logs.model.LogRecord record = new com.solnonia.vtlib.services.service_logs.model.LogRecord(version);
                record.setDriverId(driverId);
                record.setAssetServerId(Long.parseLong(assetServerId));
                record.setComment(comment);
                record.setRecordType(Integer.parseInt(recordType));
                record.setRemark(remark);
                return record;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true only when the status file existed and was removed; an absent file gives false.
     */
    public static boolean deleteEldStatusFile() {
        File statusFile = new File(StoragePaths.logsDir, "eld_status_file.txt");
        if (statusFile.exists() && statusFile.isFile()) {
            try {
                return statusFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isEnabled(String str) {
        return false;
    }

}
