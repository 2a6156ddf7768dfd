/*
 * Uploads DVIR forms as multipart requests and post-processes forms parsed from the server. Before
 * upload it drops points that passed with no media and no comment. The form JSON goes in a "json"
 * part next to each new local photo, and media server ids from the reply are copied back onto the
 * local media records by file name. On parse, template forms are merged with the stored form of
 * the same name, and every media item on the form and its points is handed to the media helper for
 * download.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.form.view.CheckState;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DvirFormUploader extends BaseApiRequest<DvirForm> {
    private final DvirFormProvider formProvider;
    private final DvirMediaRepository mediaRepository;
    private final MediaFileHelper mediaHelper;

    public DvirFormUploader(String endpoint, ApiClient apiClient, Gson gson, DvirFormProvider dvirFormProvider, DvirMediaRepository mediaRepository, MediaFileHelper mediaHelper) {
        super(apiClient, endpoint, new GsonConverter<>(DvirForm.class, gson));
        this.formProvider = dvirFormProvider;
        this.mediaRepository = mediaRepository;
        this.mediaHelper = mediaHelper;
    }

    /**
     * Create and save share one path; the params given to saveModel are ignored because uploadForm
     * builds its own.
     */
    @Override
    public ApiResult<DvirForm> createModel(Account account, DvirForm item) {
        return uploadForm(account, item);
    }

    @Override
    public ApiResult<DvirForm> saveModel(Account account, DvirForm item, Map<String, String> params) {
        return uploadForm(account, item);
    }

    /**
     * Mutates the given form, filtering its points and marking it DIRTY, before the request is
     * sent; the caller's object keeps these changes whatever the outcome.
     */
    private ApiResult<DvirForm> uploadForm(Account account, DvirForm item) {
        item = removeEmptyPoints(item);

        // Built after filtering, so dropped points never reach the server; the form is serialized
        // as a one-element list.
        RequestBody requestBody = getParser().serialize(Collections.singletonList(item));

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("json", null, requestBody);

        // Keyed by media file name, which is also how the reply is matched; if two media share a
        // file name, only the later one stays here.
        Map<String, Media> filesToMedia = new HashMap<>();

        // Set after the JSON body is already a string, so the uploaded JSON keeps the earlier
        // state while the local object becomes DIRTY.
        item.setRestState(RestState.DIRTY);

        for (DvirArea area : item.getAreas()) {
            for (DvirPoint point : area.getDvirPoints()) {
                for (Media media : point.getMedia()) {
                    // Only media with no server id (0) whose file still exists are attached, as
                    // JPEG, with the file name used as both field name and filename.
                    if (media.getServerId() == 0L) {
                        File file = new File(media.getPath());
                        if (file.exists()) {
                            builder.addFormDataPart(media.getFileName(), media.getFileName(), RequestBody.create(ApiClient.MEDIA_TYPE_JPEG, file));
                            filesToMedia.put(media.getFileName(), media);
                        }
                    }
                }
            }
        }

        Map<String, String> params = new HashMap<>();
        // The call is always a POST; this parameter carries POST for a form with server id 0 and
        // PUT otherwise, so server id 42 gives PUT.
        params.put("_method", item.getServerId() == 0L ? "POST" : "PUT");

        Call call = getOkHttpHelper().newPostCall(account, getPath(), builder.build(), params);
        Response response = getOkHttpHelper().execute(call);
        ApiResult<DvirForm> result = parseModel(response, account);
        DvirForm dvirForm = result.getData();

        if (dvirForm != null) {
            applyMediaResponse(filesToMedia, dvirForm);
        }

        return result;
    }

    /**
     * For each media in the server's copy whose file name was uploaded in this request, stores the
     * server id on the local media, copies the local id onto the server media and persists the
     * local one through update2.
     */
    private void applyMediaResponse(Map<String, Media> filesToMedia, DvirForm responseForm) {
        for (DvirArea area : responseForm.getAreas()) {
            for (DvirPoint point : area.getDvirPoints()) {
                for (Media media : point.getMedia()) {
                    Media localMedia = filesToMedia.get(media.getFileName());
                    if (localMedia != null) {
                        localMedia.setServerId(media.getServerId());
                        media.setLocalId(localMedia.getLocalId());
                        mediaRepository.update2(localMedia);
                    }
                }
            }
        }
    }

    @Override
    protected void onParsed(List<DvirForm> list, Account account) {
        for (DvirForm dvirForm : list) {
            // Template forms are merged with the stored form of the same name before their media
            // are downloaded.
            if (dvirForm.isTemplate()) {
                dvirForm = mergeServerForm(dvirForm);
            }

            for (Media media : dvirForm.getMedia()) {
                mediaHelper.downloadMedia(media, account);
            }

            downloadFormMedia(mediaHelper, dvirForm, account);
        }
    }

    // Adds the stored form's points that the server areas lack and links the stored areas to the server ids.
    private DvirForm mergeServerForm(DvirForm responseForm) {
        DvirForm localForm = formProvider.findByName(responseForm.getName());

        // With no stored form of that name, or one without areas, the response form comes back
        // unchanged.
        if (localForm == null) {
            return responseForm;
        }

        if (localForm.getAreas() == null) {
            return responseForm;
        }

        List<DvirArea> local = localForm.getAreas();
        List<DvirArea> server = responseForm.getAreas();
        Map<String, DvirArea> lookup = new HashMap<>();

        // Server areas are indexed by name; if two share a name, the later one wins.
        for (DvirArea area : server) {
            lookup.put(area.getName(), area);
        }

        for (DvirArea localArea : local) {
            if (localArea == null) {
                continue;
            }
            DvirArea serverArea = lookup.get(localArea.getName());
            if (serverArea == null) {
                continue;
            }
            // New points are appended to the list the server area returns, and that list is then
            // copied into a fixed-size list for the local area.
            List<DvirPoint> newPoints = serverArea.getDvirPoints();
            Set<String> existing = new HashSet<>();
            for (DvirPoint serverPoint : newPoints) {
                existing.add(serverPoint.getName());
            }

            for (DvirPoint localPoint : localArea.getDvirPoints()) {
                // A stored point whose name the server area lacks becomes a new point on the
                // server area's id, keeping its comment, flagged custom "true" and given the
                // server area's rest state.
                if (!existing.contains(localPoint.getName())) {
                    DvirPoint point = new DvirPoint();
                    point.setDvirAreaId(serverArea.getServerId());
                    point.setComment(localPoint.getComment());
                    point.setName(localPoint.getName());
                    point.setCustom("true");
                    point.setRestState(serverArea.getRestStateValue());
                    newPoints.add(point);
                }
            }
            // Stored areas matched by name take the server area id and server form id; unmatched
            // areas are left as they are.
            localArea.setServerId(serverArea.getServerId());
            localArea.setDvirPoints(Arrays.asList(newPoints.toArray(new DvirPoint[newPoints.size()])));
            localArea.setDvirFormId(responseForm.getServerId());
        }

        return responseForm;
    }

    /**
     * Keeps a point with media, with a value other than PASSED (ignoring case), or with a
     * non-empty comment. A passed point with no media and no comment is dropped, and a point with
     * a null value is kept because equalsIgnoreCase returns false for null.
     */
    private DvirForm removeEmptyPoints(DvirForm dvirForm) {
        List<DvirArea> areas = dvirForm.getAreas();
        for (DvirArea area : areas) {
            List<DvirPoint> points = area.getDvirPoints();
            area.setDvirPoints(StreamSupport.stream(points)
                .filter(new Predicate<DvirPoint>() {
                    @Override
                    public boolean test(DvirPoint point) {
                        return !point.getMedia().isEmpty()
                            || !CheckState.PASSED.getValue().equalsIgnoreCase(point.getValue())
                            || !TextUtils.isEmpty(point.getComment());
                    }
                })
                .collect(Collectors.toList()));
        }
        dvirForm.setAreas(areas);
        return dvirForm;
    }

    private void downloadFormMedia(MediaFileHelper mediaHelper, DvirForm item, Account account) {
        for (DvirArea area : item.getAreas()) {
            for (DvirPoint point : area.getDvirPoints()) {
                for (Media media : point.getMedia()) {
                    mediaHelper.downloadMedia(media, account);
                }
            }
        }
    }
}
