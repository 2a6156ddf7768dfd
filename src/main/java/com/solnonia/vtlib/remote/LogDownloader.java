/*
 * Downloads a text trip log for one asset and date, and writes it into a per-date folder under the
 * storage data directory. It returns true only when the request ran, the file name resolved to a
 * path inside that folder, and the copy and both stream closes succeeded.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class LogDownloader {

    private final Gson gson;
    private final ApiClient apiClient;

    private final Context context;

    public LogDownloader(Context appContext, Gson gson, ApiClient okHttpHelper) {
        this.context = appContext.getApplicationContext();
        this.gson = gson;
        this.apiClient = okHttpHelper;
    }

    public boolean download(Account acc, long assetId, String formDate) {
        Map<String, String> parameters = new HashMap<>();
        // Concatenating with an empty string turns the long asset id into its decimal text.
        parameters.put("asset-id", assetId + "");
        parameters.put("log-date", formDate);
        parameters.put("ext", "txt");

        Call requestCall =
            apiClient.newGzipGetCall(acc, context.getString(AppResources.StringResources.api_trip_information), parameters);

        Response response = null;
        try {
            // A failure while executing leaves response null, which leads to the false branch
            // below.
            response = apiClient.executeLogged(requestCall);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {
            InputStream in = null;
            FileOutputStream out = null;

            int BLOCK_SIZE = 2048;
            byte[] tmp = new byte[BLOCK_SIZE];
            int bytesRead;

            // Files are grouped in one folder per requested date string.
            File dir =
                new File(StoragePaths.dataDirAlias + File.separator + formDate);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            String filesPath = dir.getAbsolutePath();

            try {
                in = response.body().byteStream();
                long contentLength = response.body().contentLength();
                String fileName = resolveFileName(response);
                File file = new File(filesPath, fileName);
                // The resolved file must sit directly inside the folder. An empty name resolves to
                // the folder itself, and a name containing ".." can resolve outside it, so both
                // return false before anything is written.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    return false;
                }
                out = new FileOutputStream(file);

                // The body is copied in 2048-byte blocks until read returns -1.
                while ((bytesRead = in.read(tmp)) != -1) {
                    out.write(tmp, 0, bytesRead);
                }
                out.flush();

            } catch (Exception e) {
                // Any exception returns false, and the finally block still closes both streams.
                return false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // A return inside finally overrides the try's outcome, so a failed close gives
                    // false even after a complete copy.
                    return false;
                }
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Takes the Content-Disposition header, splits it on "; " and keeps the second piece with
     * "filename=" and quotes removed. For example, attachment; filename="log.txt" gives log.txt. A
     * missing header, or one with no "; ", gives an empty name.
     */
    private static String resolveFileName(Response response) {
        String fileNameContentHeader = response.header("Content-Disposition");

        if (!TextUtils.isEmpty(fileNameContentHeader)) {
            fileNameContentHeader.replace("attachment;filename=", "");
            fileNameContentHeader.replace("filename*=utf-8", "");
            String[] array = fileNameContentHeader.split("; ");
            String fileName = "";
            if (array.length > 1) {
                fileName = array[1];
                fileName = fileName.replace("filename=", "");
                fileName = fileName.replace("\"", "");
            }

            return fileName;
        } else return "";
    }
}
