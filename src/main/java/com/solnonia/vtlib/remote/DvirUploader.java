/*
 * Uploads DVIR inspection records and, for certified ones, their PDF report. Create and save first
 * try the PDF upload to the reports endpoint. They then send the record as a "json" part, plus its
 * signature image when that has no server id yet, and copy the returned signature id back to the
 * stored media. On parse, the signature directory is created if needed and each record's signature
 * is downloaded as PNG.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.provider.base.InspectionMediaRepository;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DvirUploader extends BaseApiRequest<Dvir> {
    private static final String TAG = "n";
    private final Context context;
    private final InspectionMediaRepository mediaRepository;
    private final MediaFileHelper mediaHelper;

    public DvirUploader(Context context, String endpoint, ApiClient apiClient, Gson gson, InspectionMediaRepository mediaProvider, MediaFileHelper mediaHelper) {
        super(apiClient, endpoint, new GsonConverter<>(Dvir.class, gson));
        this.context = context.getApplicationContext();
        this.mediaRepository = mediaProvider;
        this.mediaHelper = mediaHelper;
    }

    /**
     * The PDF goes first, and its failures are only logged, so the record upload runs either way.
     */
    @Override
    public ApiResult<Dvir> createModel(Account account, Dvir item) {
        uploadPdf(account, item);
        return uploadDvir(account, item);
    }

    @Override
    public ApiResult<Dvir> saveModel(Account account, Dvir item, Map<String, String> params) {
        uploadPdf(account, item);
        return uploadDvir(account, item);
    }

    private ApiResult<Dvir> uploadDvir(Account account, Dvir item) {
        RequestBody requestBody = getParser().serialize(Collections.singletonList(item));

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("json", null, requestBody);

        File signature;
        Media media = item.getSignature();
        // The signature is skipped, with media set to null, when it is absent, already has a
        // server id, or its file is gone. The file is only created inside the condition once the
        // first two checks pass.
        if (media == null || media.getServerId() != 0L || !(signature = new File(media.getPath())).exists()) {
            media = null;
        } else {
            builder.addFormDataPart(media.getFileName(), media.getFileName(), RequestBody.create(ApiClient.MEDIA_TYPE_JPEG, signature));
        }

        Map<String, String> params = new HashMap<>();
        // Always a POST, with _method set to POST for server id 0 and PUT otherwise.
        params.put("_method", item.getServerId() == 0L ? "POST" : "PUT");

        Call call = getOkHttpHelper().newPostCall(account, getPath(), builder.build(), params);
        Response response = getOkHttpHelper().execute(call);
        ApiResult<Dvir> result = parseModel(response, account);
        Dvir dvir = result.getData();

        if (dvir != null) {
            applyMediaResponse(media, dvir);
        }

        return result;
    }

    /**
     * Runs only when a signature was attached in this request: the local media takes the server id
     * from the parsed record's signature and is persisted.
     */
    private void applyMediaResponse(Media media, Dvir dvir) {
        if (media != null) {
            media.setServerId(dvir.getSignature().getServerId());
            dvir.getSignature().setLocalId(media.getLocalId());
            mediaRepository.update2(media);
        }
    }

    @Override
    protected void onParsed(List<Dvir> list, Account account) {
        // The directory is created once per parsed batch, before any signature download.
        File signatureDir = new File(FileUtils2.dvirSignatureDir);

        if (!signatureDir.exists()) {
            signatureDir.mkdirs();
        }

        for (Dvir item : list) {
            if (item.getSignature() != null) {
                mediaHelper.downloadMedia(item.getSignature(), account, Bitmap.CompressFormat.PNG);
            }
        }

    }

    /**
     * Only certified records whose PDF, named from the account and record, exists on disk are
     * sent; otherwise no request is made.
     */
    private void uploadPdf(Account account, Dvir dvir) {
        if (!dvir.isCertified()) {
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File pdf = new File(FileUtils2.getStorageDir(context), FileUtils2.getDvirFileName(account, dvir));

        if (!pdf.exists())
            return;

        String dvirType = dvir.getInspectionType().getLabel(context).toLowerCase();
        String timestamp = DateTimeParser.DATE_TIME_UTC_MILLIS.print(dvir.getStartTime());

        builder.addFormDataPart("file", pdf.getName(), RequestBody.create(ApiClient.MEDIA_TYPE_PDF, pdf));
        builder.addFormDataPart("dvir-timestamp", timestamp);
        builder.addFormDataPart("dvir-type", dvirType);

        Call call = getOkHttpHelper().newLoggedPostCall(account, context.getString(AppResources.StringResources.api_dvir_reports), builder.build(), new HashMap<String, String>());

        // Any execution error is wrapped in a ReportException and sent to logcat, Crashlytics and
        // the file logger instead of being thrown; on success the response is closed.
        try {
            getOkHttpHelper().execute(call).close();
        } catch (Exception e) {
            ReportException rex = new ReportException(TAG + ".DVIR PDF upload error", e);
            Log.e(TAG, rex.getMessage(), e);
            Crashlytics.logException(rex);
            FileLogger.logException(rex);
        }
    }
}
