/*
 * Wraps the standard create and save of a driver daily with an extra multipart upload of its
 * certified PDF, done before the model itself is sent. The upload runs only for certified logs
 * whose PDF file already exists in app storage. Any failure while executing the upload is reported
 * and logged but swallowed, so the create or save still goes ahead.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * DriverDailyApi provides remote CRUD operations for the DriverDaily entity
 */
public class DriverDailyApi extends BaseApiRequest<IDriverDaily> {

    private static final String TAG = "j";
    private Context appContext;

    public DriverDailyApi(Context context, String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<>(DriverDaily.class, gson));

        appContext = context.getApplicationContext();
    }

    @Override
    public ApiResult<IDriverDaily> createModel(Account account, IDriverDaily model) {
        // The upload is synchronous and its outcome is ignored, so the model is created even when
        // the PDF post fails.
        uploadPdf(account, model);
        return super.createModel(account, model);
    }

    @Override
    public ApiResult<IDriverDaily> saveModel(Account account, IDriverDaily model, Map<String, String> parameters) {
        uploadPdf(account, model);
        return super.saveModel(account, model, parameters);
    }

    private void uploadPdf(Account account, IDriverDaily model) {
        // Uncertified logs send nothing extra.
        if (!model.isCertified()) return;

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        File pdfFile = new File(FileUtils2.getStorageDir(appContext), FileUtils2.getDotFileName(model));

        // A missing PDF file is skipped silently, without any log entry.
        if (!pdfFile.exists()) return;

        RequestBody pdfBody =
            RequestBody.create(ApiClient.MEDIA_TYPE_PDF, pdfFile);
        builder.addFormDataPart("file", pdfFile.getName(), pdfBody);

        // The log date is sent as a year-month-day string next to the file part.
        String logDate = model.getLogDate().toString("YYYY-MM-dd");
        builder.addFormDataPart("log-date", logDate);

        // The call is built outside the try, so only failures while executing the upload are
        // caught.
        Call uploadCall =
            getOkHttpHelper().newLoggedPostCall(account, appContext.getString(AppResources.StringResources.api_certified_logs), builder.build(), new HashMap<>());

        // try-with-resources closes the response even though it is never inspected, and HTTP error
        // statuses are not treated as failures here.
        try (Response uploadResponse = getOkHttpHelper().executeLogged(uploadCall)) {
            // The response body is not read; it is closed to free the connection.
        } catch (Exception e) {
            // The exception is wrapped once and sent to three sinks: logcat, the crash reporter
            // and the file log.
            ReportException reportException = new ReportException(TAG + ".Driver Daily PDF upload error", e);
            Log.e(TAG, reportException.getMessage(), e);
            Crashlytics.logException(reportException);
            FileLogger.logException(reportException);
        }
    }

}
