/*
 * Uploads three kinds of data for the signed-in account. uploadLogs works on an IO thread. When
 * the data-collection log file exists and the upload is forced or due, it sends the raw file, then
 * parses the file's lines into LogRecords. It collapses runs of the same record type, merges them
 * with records saved locally earlier and sends that list; if that send fails, the list is
 * persisted for a later attempt. uploadDatas sends each dated folder under the data directory that
 * is one to seven days old, moves accepted folders to the alias directory and deletes sent folders
 * fourteen or more days old. The static uploadInProgress flag keeps log uploads from overlapping.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.TripInformationResponse;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.remote.DataCollectionLogClient;
import com.solnonia.vtlib.remote.DriverTripClient;
import com.solnonia.vtlib.remote.LogDownloader;
import com.solnonia.vtlib.remote.TripInformationUploader;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.model.LogRecord;
import com.solnonia.vtlib.storage.StoragePaths;
import com.solnonia.vtlib.util.logging.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class LogUploader {
    AppComponent appComponent;
    /**
     * These collaborator fields are package-visible so LogUploaderInjector can assign them; each
     * stays null until the constructor's inject call has filled it.
     */
    AssetManager assetRepository;
    DataCollectionLogClient fileLogSender;
    TripInformationUploader dataSender;
    LogDownloader eventSender;
    DriverTripClient logListSender;
    /**
     * Static, so one flag is shared by every instance; it is set before the work is scheduled and
     * cleared in both the success and the error callback.
     */
    private static boolean uploadInProgress = false;
    private final int statusNone = 0;
    private final int statusPending = 1;
    private final int statusSent = 3;

    public LogUploader() {
        appComponent = VtApplication.getInstance().getAppComponent();
        // Must run before any upload method, since every sender field and the asset repository are
        // used without null checks.
        appComponent.inject(this);
    }

    public void uploadLogs(final boolean force) {
        // A call made while an upload is running returns at once and is not queued, so its force
        // flag is lost.
        if (uploadInProgress)
            return;

        // Set on the calling thread before scheduling, so a call that follows immediately already
        // sees it.
        uploadInProgress = true;
        io.reactivex.Observable
                .fromCallable((Callable<Boolean>) () -> {
                    File logFile = new File(StoragePaths.logsDir, "data-collection.log");
                    if (logFile.exists() && canUploadLogs(force)) {
                        Account account = appComponent.getSessionManager().getUserSession().getAccount();
                        // With no account the result is false and the file is left in place for
                        // the next call.
                        if (account == null)
                            return false;

                        boolean uploaded = fileLogSender.uploadLog(account, logFile);
                        // Record parsing and sending only happen after the raw file was accepted;
                        // the file is then deleted whatever the record send returned, because
                        // failed records are kept through markLogsSaved.
                        if (uploaded) {
                            uploadLogFile(account, logFile);
                            logFile.delete();
                        }
                        return uploaded;
                    }
                    return false;
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Boolean success) -> {
                    uploadInProgress = false;
                    if (success) {
                        AppLogger.logDebug("logs send success=========");
                        // The timestamp is stored only on success, so a failed or skipped upload
                        // is tried again on the next non-forced call.
                        SharedPreferencesUtil.putLong("LAST_UPLOAD_LOGS_TIME", System.currentTimeMillis());
                    } else {
                        // canUploadLogs is evaluated again here, against the current time, only
                        // for this log line.
                        AppLogger.logDebug("canUploadLogs: " + canUploadLogs(force));
                        AppLogger.logDebug("logs send failure======");
                    }
                }, (Throwable error) -> {
                    uploadInProgress = false;
                    AppLogger.logError("send logs error", error);
                });
    }

    /**
     * Merged order is locally saved records first, then the new ones. When the file yields no
     * records, collapseStatusLogs returns null, so neither branch runs and previously saved
     * records are not resent in this call.
     */
    private void uploadLogFile(Account account, File logFile) {
        List<LogRecord> logRecords = readLogFile(logFile);
        logRecords = collapseStatusLogs(logRecords);
        List<LogRecord> locals = loadLocalLogs();
        if (logRecords != null && logRecords.size() > 0) {
            //添加回来
            locals.addAll(logRecords);
            logRecords = locals;
        }
        if (logRecords != null && logRecords.size() > 0) {
            //上传触发当前的状态
            if (!logListSender.sendDriverTrips(account, logRecords))
                //保存本地，待到以后发送
                markLogsSaved(logRecords);
            else
                clearLocalStatus();
        }
    }

    /**
     * Saves each record one at a time through LogFileWriter and writes a debug line after each
     * one.
     */
    private void markLogsSaved(List<LogRecord> logRecords) {
        for (LogRecord logRecord : logRecords) {
            LogFileWriter.saveEldStatus(logRecord);
            Log.d("apollo", "EldStatusBean持久化本地成功");
        }
    }

    private void clearLocalStatus() {
        LogFileWriter.deleteEldStatusFile();
        Log.d("apollo", "清除本地持久化status成功");
    }

    private List<LogRecord> loadLocalLogs() {
        return LogFileWriter.loadEldStatusRecords();
    }

    /**
     * True when forced, when no successful upload was ever recorded (stored value 0), or when the
     * last success is more than a day old; for example, a success 25 hours ago gives true and one
     * 23 hours ago gives false.
     */
    private boolean canUploadLogs(boolean force) {
        if (force)
            return true;

        long lastUploadTime = SharedPreferencesUtil.getLong("LAST_UPLOAD_LOGS_TIME", 0);
        if (lastUploadTime == 0)
            return true;

        return new DateTime(lastUploadTime).isBefore(DateTime.now().minusDays(1));
    }

    /**
     * Returns null for a null or empty list. It keeps the first record plus every record whose
     * type differs from the one before it; for example, types [1,1,2,2,1] keep the records at
     * indices 0, 2 and 4. The records are the same objects as the input and their remarks are
     * changed in place.
     */
    private List<LogRecord> collapseStatusLogs(List<LogRecord> logRecords) {
        if (logRecords != null) {
            if (logRecords.size() < 1)
                return null;
            //当前一堆状态
            List<LogRecord> result = new ArrayList<>();
            //如果只有当前一个activity
            if (logRecords.size() == 1) {
                // A single record is returned as a new one-element list, with its remark
                // untouched.
                result.add(logRecords.get(0));
                return result;
            }
            //如果它们的状态全都是一样，那么只需要将最后一项的comment填充到第一项，然后将第一项添加到结果即可
            if (allSameStatus(logRecords)) {
                String comment = logRecords.get(logRecords.size() - 1).getComment();
                LogRecord first = logRecords.get(0);
                // The kept record keeps its own comment, but its remark now holds the last
                // record's comment.
                first.setRemark(comment);
                result.add(first);
                return result;
            }
            //将所有的status，最先的和不一样的添加到结果
            result.add(logRecords.get(0));
            // Each pass compares a neighbouring pair (current, current+1), so the loop stops one
            // short of the end to keep next in range.
            int current = 0, next = current + 1;
            while (current < logRecords.size() - 1) {
                //如果当前的状态和下一个状态不一样
                if (logRecords.get(current).getRecordType() != logRecords.get(next).getRecordType()) {
                    result.add(logRecords.get(next));
                }
                current++;
                next = current + 1;
            }
            // Only this path gets fillEndTimes; the single-record and all-same paths return before
            // it.
            return fillEndTimes(result);
        }
        return null;
    }

    /**
     * Gives each record except the last a remark equal to the next record's comment; the last
     * keeps the remark set in parseLogLine. For the kept list [r0, r2, r4], r0 gets r2's comment
     * and r2 gets r4's comment.
     */
    private List<LogRecord> fillEndTimes(List<LogRecord> logs) {
        if (logs.size() == 1)
            return logs;
        //将下一个状态的comment赋予前一个
        int current = 0, next = current + 1;
        while (current < logs.size() - 1) {
            String comment = logs.get(next).getComment();
            logs.get(current).setRemark(comment);
            current++;
            next = current + 1;
        }
        return logs;
    }

    /**
     * True when every record shares the first record's recordType; index 0 compares the first
     * record with itself.
     */
    private boolean allSameStatus(List<LogRecord> logRecords) {
        LogRecord firstRecord = logRecords.get(0);
        for (int i = 0; i < logRecords.size(); i++) {
            if (logRecords.get(i).getRecordType() != firstRecord.getRecordType())
                return false;
        }
        return true;
    }

    /**
     * Reads only files whose name ends with "log" and returns an empty list if the file is
     * missing. After an I/O error it returns the records read up to that point. Lines that parse
     * to null are skipped.
     */
    private List<LogRecord> readLogFile(File file) {
        List<LogRecord> records = new ArrayList<>();
        if (file.exists() && file.getName().endsWith("log")) {
            try (FileInputStream ins = new FileInputStream(file)) {
                // No charset is given, so the platform default charset decodes the file.
                InputStreamReader inputReader = new InputStreamReader(ins);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line;
                while ((line = bufReader.readLine()) != null) {
                    LogRecord record = parseLogLine(line);
                    if (record != null)
                        records.add(record);
                }
                ins.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    private LogRecord parseLogLine(String line) {
        // Fields are separated by '|'; the first character of the first field selects the line
        // layout.
        String[] logs = line.split("\\|");

        char key = logs[0].charAt(0);
        // Lines that do not start with an upper-case letter A to Z produce no record.
        if (key < 'A' || key > 'Z')
            return null;

        String deviceCode = DeviceUtils.getDeviceCode() == null ? "" : DeviceUtils.getDeviceCode();

        String userCode = "";
        String assetCode = "";
        String comment = "";
        String status = "";
        String uploadSwitch = "";
        // A and B lines read fields up to index 23 and C lines up to index 25. The other letters
        // leave uploadSwitch empty, so they return null below.
        switch (key) {
            case 'A':
            case 'B':
                //userCode, assetCode, comment, status
                userCode = logs[3];
                assetCode = logs[4];
                comment = logs[1];
                status = logs[23];
                uploadSwitch = logs[16];
                break;
            case 'C':
                userCode = logs[3];
                assetCode = logs[4];
                comment = logs[1];
                status = logs[25];
                uploadSwitch = logs[18];
                break;
            default:
                break;
        }

        // Only lines whose upload-switch field is exactly "Y" become records.
        if (!TextUtils.equals("Y", uploadSwitch)) {
            return null;
        }

        long assetServerId = 0;
        // An unknown asset code leaves assetServerId at 0.
        if (assetCode != null) {
            IAsset asset = assetRepository.getAssetByCode(assetCode);
            if (asset != null) {
                assetServerId = asset.getServerId();
            }
        }
        // Status letters map as N→1, V→2, X→3, and any other value→4 in the record type set below;
        // the intermediate statusCode only carries the choice between the two switches.
        int statusCode = -1;
        switch (status) {
            case "N":
                statusCode = 0;
                break;
            case "V":
                statusCode = 1;
                break;
            case "X":
                statusCode = 2;
                break;
        }

        int sendStatus;
        switch (statusCode) {
            case 0:
                sendStatus = 1;
                break;
            case 1:
                sendStatus = 2;
                break;
            case 2:
                sendStatus = 3;
                break;
            default:
                sendStatus = 4;
                break;
        }

        // Comment and remark both start as field 1; collapseStatusLogs may later overwrite the
        // remark with a following record's comment.
        LogRecord lr = new LogRecord(deviceCode);
        lr.setAssetServerId(assetServerId);
        lr.setDriverId(userCode);
        lr.setComment(comment);
        lr.setRecordType(sendStatus);
        lr.setRemark(comment);

        return lr;
    }

    /**
     * For each directory under the data directory whose name is a date one to seven days back, all
     * of its files are sent in one request. With no account, the current folder is skipped. A null
     * response leaves the folder in place. A non-200 response throws, which ends the stream
     * through onError, so later folders are not tried in this call.
     */
    public void uploadDatas() {
        File loggingDataDir = new File(StoragePaths.dataDir);
        if (loggingDataDir.exists()) {
            File[] folders = loggingDataDir.listFiles();
            if (folders != null) {
                io.reactivex.Observable.fromArray(folders)
                        .doOnNext((File folder) -> {
                            if (folder.isDirectory() && isWithinLastWeek(folder)) {
                                File[] files = folder.listFiles();
                                List<File> fileList = new ArrayList<>();
                                for (File file : files) {
                                    fileList.add(file);
                                }
                                Account account = appComponent.getSessionManager().getUserSession().getAccount();
                                if (account == null) {
                                    return;
                                }
                                TripInformationResponse response = dataSender.upload(account, fileList);
                                if (response != null) {
                                    if (response.getCode() == 200) {
                                        AppLogger.logDebug(folder.getName() + " datas send success=========");
                                        moveToSent(folder);
                                        // Cleanup runs after every accepted folder, not once per
                                        // call.
                                        cleanupOldSent();
                                    } else {
                                        throw new Exception(response.getCode() + ":" + response.getMessage());
                                    }
                                }
                            }
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.Observer() {
                            // onNext hands each folder to this empty method after doOnNext has
                            // finished with it, so nothing further happens per folder.
                            public void onDataSent(File file) {

                            }

                            @Override
                            public void onNext(Object o) {
                                onDataSent((File) o);
                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable error) {
                                AppLogger.logError("send datas error", error);
                                // Errors from the per-folder work, including non-200 responses,
                                // are logged and reported to Crashlytics.
                                com.crashlytics.android.Crashlytics.logException(error);
                            }

                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable task) {

                            }
                        });
            }
        }
    }

    /**
     * Folder names must be yyyy-MM-dd. Today is formatted and parsed back so both dates start at
     * midnight and differ by whole days. A folder named for three days ago gives d = 3 and true;
     * today's folder gives 0 and an eight-day-old folder gives 8, both false, as does a name that
     * does not parse.
     */
    private boolean isWithinLastWeek(File folder) {
        String path = folder.getName();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = formatter.format(new Date(System.currentTimeMillis()));
        try {
            Date currentD = formatter.parse(currentDate);
            Date dataDirD = formatter.parse(path);
            // The long difference is divided first and then cast.
            int d = (int) ((currentD.getTime() - dataDirD.getTime()) / DateUtils.DAY_IN_MILLIS);
            if (d < 1 || d > 7)
                return false;
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the alias directory if needed and moves the folder to a path of the same name inside
     * it. Plain files are ignored. A failed move is only logged and reported, so the folder stays
     * where it was and can be sent again while it is still within the week.
     */
    private void moveToSent(File source) {
        File sentDir = new File(StoragePaths.dataDirAlias);
        if (!sentDir.exists()) {
            sentDir.mkdirs();
        }
        if (source.isDirectory()) {
            try {
                FileUtils.moveFile(source.getPath(), sentDir.getAbsolutePath() + File.separator + source.getName(), true);
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }

    /**
     * 清理14天前已经发送的数据
     */
    public void cleanupOldSent() {
        // Entries are kept unless their name parses as a date fourteen or more days old; the
        // second argument to deleteFileOrDirectory is true only when the entry has contents.
        File sentDir = new File(StoragePaths.dataDirAlias);
        if (sentDir.exists() && sentDir.isDirectory()) {
            File[] dataDirs = sentDir.listFiles();
            for (File dataDir : dataDirs) {
                if (isOlderThanTwoWeeks(dataDir)) {
                    FileUtils.deleteFileOrDirectory(dataDir.getAbsolutePath(), dataDir.listFiles().length > 0);
                }
            }
        }
    }

    /**
     * A name fourteen or more days back gives true and thirteen days gives false; names that do
     * not parse give false, so they are kept.
     */
    private boolean isOlderThanTwoWeeks(File dataDir) {
        String path = dataDir.getName();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = formatter.format(new Date(System.currentTimeMillis()));
        try {
            Date currentD = formatter.parse(currentDate);
            Date dataDirD = formatter.parse(path);
            int d = (int) ((currentD.getTime() - dataDirD.getTime()) / DateUtils.DAY_IN_MILLIS);
            if (d >= 14)
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs synchronously on the caller's thread, and the account is passed to download even when
     * it is null.
     */
    public boolean sendEventData(long time, String json) {
        Account account = appComponent.getSessionManager().getUserSession().getAccount();
        return eventSender.download(account, time, json);
    }
}
