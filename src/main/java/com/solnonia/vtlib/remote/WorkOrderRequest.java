/*
 * Requests work orders. A saved order is uploaded as a multipart form holding its JSON and any new
 * photo files, and the server's media ids are then copied onto the local media records. After
 * every parse, each order's job site server id is replaced with a local id, and the job site is
 * fetched from the server when it is not stored. Orders whose job site still cannot be found are
 * removed, and the media of the kept orders are passed to the media helper for download. fetchList
 * performs a real GET here instead of the base class's empty default.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.sync.JobSiteSync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;

public class WorkOrderRequest extends BaseApiRequest<WorkOrder> {

    private final WorkOrderItemDbAdapter workOrderProvider;
    private final JobSiteDao jobSiteProvider;
    private final JobSiteSync workOrderSync;
    private final MediaFileHelper mediaUploader;

    public WorkOrderRequest(
            String path,
            ApiClient okHttpHelper,
            Gson gson,
            JobSiteDao jobSiteProvider,
            JobSiteSync workOrderSync,
            WorkOrderItemDbAdapter workOrderProvider,
            MediaFileHelper mediaUploader
            ) {
        // jobSiteProvider and workOrderSync are used together by fetchAndLoadModel in onParsed.
        super(okHttpHelper, path, new GsonConverter<>(WorkOrder.class, gson));
        this.workOrderProvider = workOrderProvider;
        this.workOrderSync = workOrderSync;
        this.jobSiteProvider = jobSiteProvider;
        this.mediaUploader = mediaUploader;
    }

    @Override
    public ApiResult<List<WorkOrder>> fetchList(Account account, Map<String, String> headers) {
        Response response = getOkHttpHelper().processResponse(getOkHttpHelper().newGzipGetCall(account, getPath(), headers));
        List<WorkOrder> result = getParser().parseAndClose(response);
        // onParsed runs before the result is built, so the returned list holds only orders whose
        // job site was found.
        onParsed(result, account);
        return new ApiResult<>(response, result);
    }

    @Override
    public ApiResult<WorkOrder> saveModel(Account account,
                                          WorkOrder model,
                                          Map<String ,String> params
    ) {
        // The params map is ignored; both new and existing orders go through the multipart upload.
        return uploadWorkOrder(account, model);
    }

    @SuppressWarnings("ConstantConditions")
    private ApiResult<WorkOrder> uploadWorkOrder(Account account, WorkOrder item) {
        RequestBody json = getParser().serialize(Collections.singletonList(item));

        // The order's JSON travels in the form part named "json".
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, json);

        Map<String, Media> locationMap = new HashMap<>();

        for (Media media : item.getMedia()) {
            // Only media with a getServerId() of 0 whose file still exists are attached. Others
            // are skipped silently.
            if (media.getServerId() == 0) {
                File file = new File(media.getPath());

                if (file.exists()) {
                    // Each file part uses the media file name as both part name and file name,
                    // with JPEG type.
                    builder.addFormDataPart(media.getFileName(), media.getFileName() , RequestBody.create(ApiClient.MEDIA_TYPE_JPEG, file));
                    // Keyed by file name so the server's copy can be matched later; two media with
                    // the same file name leave only the last one in the map.
                    locationMap.put(media.getFileName(), media);
                }
            }
        }

        Map<String, String> params = new HashMap<>();
        // The HTTP call is always a POST; this parameter carries POST for a zero getServerId()
        // and PUT otherwise.
        params.put("_method", item.getServerId() == 0 ? "POST" : "PUT");
        // Current offset in whole hours, truncated by integer division and including daylight
        // saving: -18000000 ms gives "-5", and +19800000 ms gives "5".
        params.put("timezone",
                Integer.toString(TimeZone.getDefault().getOffset(new DateTime().getMillis()) / 3600000));

        Call call = getOkHttpHelper().newGzipPostCall(account, getPath(), builder.build(), params);

        // parseModel also runs onParsed on the server's reply, so the returned order already has a
        // local job site id before its media ids are updated.
        ApiResult<WorkOrder> result = parseModel(getOkHttpHelper().processResponse(call), account);

        WorkOrder workOrderFromServer = result.getData();

        // Null when the server's reply parsed to no order, in which case no media ids are copied.
        if(workOrderFromServer != null) {
            updateMediaIds(locationMap, workOrderFromServer);
        }

        return result;
    }

    /**
     * For each server media matched by file name, the local media takes the server id, the
     * server's copy takes the local id, and the local record is saved through update2; unmatched
     * server media are left alone.
     */
    private void updateMediaIds(Map<String, Media> locationMap, WorkOrder workOrderFromServer) {
        // Update our media ids with what is stored on the server
        for (Media media : workOrderFromServer.getMedia()) {
            Media desiredMedia = locationMap.get(media.getFileName());
            if (desiredMedia != null) {
                desiredMedia.setServerId(media.getServerId());
                media.setLocalId(desiredMedia.getLocalId());
                workOrderProvider.update2(desiredMedia);
            }
        }
    }

    @Override
    protected void onParsed(List<WorkOrder> items, Account account) {
        // Orders to drop are gathered here and removed after the loop, because removing them
        // during the for-each would throw ConcurrentModificationException.
        List<WorkOrder> invalidItems = new ArrayList<>();

        for (WorkOrder item : items) {
            // On entry the job site id is the server id; for example, server id 300 stored locally
            // as 8 is replaced with 8 below.
            JobSite matched = (JobSite) jobSiteProvider.findByServerId(item.getJobSiteId());

            if (matched == null) {
                matched = fetchAndLoadModel(account,
                        workOrderSync,
                        jobSiteProvider,
                        Collections.singletonList(item.getJobSiteId()),
                        new ModelChanges.Builder<>());
            }

            if (matched == null) {
                invalidItems.add(item);
                continue;
            }

            item.setJobSiteId(matched.getLocalId());

            for (Media media : item.getMedia()) {
                // Downloads run only for orders that keep a matched job site.
                mediaUploader.downloadMedia(media, account);
            }
        }

        // This shrinks the caller's list in place, so that list must be modifiable.
        items.removeAll(invalidItems);
    }
}
