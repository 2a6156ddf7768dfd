/*
 * Builds Media records for files that come from the server and downloads their images when they
 * are missing. getPictureMedia and getCachedMedia each choose a directory and pass it to
 * createMedia. createMedia sets the server id, sets the local path only when the name stays inside
 * that directory, and copies the local id from an existing record. downloadMedia then uses that
 * path: if it is set and no file exists there, the image is fetched from baseUrl plus the server
 * id, decoded and written to that path.
 */
package com.solnonia.vtlib.json.adapter;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.provider.base.MediaRepository;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class MediaFileHelper {

    private static final String TAG = "l";

    private final String baseUrl;
    private final ApiClient apiClient;

    public MediaFileHelper(String baseUrl, ApiClient apiClient) {
        this.baseUrl = baseUrl;
        this.apiClient = apiClient;
    }

    public Media getPictureMedia(MediaRepository mediaProvider, long serverMediaId, String filename) {
        // The files go to a subfolder of the shared public pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fleetbook");
        return createMedia(dir, mediaProvider, serverMediaId, filename);
    }

    public Media getCachedMedia(MediaRepository mediaProvider, long serverMediaId, String filename) {
        // Signatures go to the directory named by FileUtils2.dvirSignatureDir instead.
        File dir = new File(FileUtils2.dvirSignatureDir);
        return createMedia(dir, mediaProvider, serverMediaId, filename);
    }

    /**
     * Returns a Media whose serverId is the server id. localId is copied from a local record
     * with the same server id, if there is one. The path is set only when the file stays inside
     * dir.
     */
    private Media createMedia(File dir, MediaRepository mediaProvider, long serverMediaId, String filename) {
        Media media = new Media();
        media.setServerId(serverMediaId);
        String path = dir.getPath() + File.separator + filename;
        // A name such as "../x.png" resolves outside dir, so the path stays unset and
        // downloadMedia later does nothing for this media.
        if (isInsideDir(dir, new File(path))) {
            media.setPath(path);
        } else {
            Log.w(TAG, "Media file name outside of media directory: " + filename);
        }
        Media existingMedia = mediaProvider.findByServerId(media.getServerId());
        if (existingMedia != null) media.setLocalId(existingMedia.getLocalId());
        return media;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder with a longer name, such as "/a/bc"
            // tested against "/a/b", from passing the prefix test.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // If a canonical path can't be computed, the file is treated as outside, which leaves
            // the media's path unset.
            return false;
        }
    }

    public void downloadMedia(Media media, Account account) {
        downloadMedia(media, account, Bitmap.CompressFormat.JPEG);
    }

    public void downloadMedia(Media media, Account account, Bitmap.CompressFormat compressFormat) {
        // Media without a path, such as one whose name failed the directory check, is never
        // downloaded.
        if (media.getPath() == null) return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;

        File mediaFile = new File(media.getPath());
        // A file that already exists is kept as it is, with no size or freshness check.
        if (!mediaFile.exists()) {
            // For example, a baseUrl ending in "/media" with server id 42 requests ".../media/42".
            String mediaUrl = baseUrl + "/" + media.getServerId();
            Call mediaCall = apiClient.newGzipGetCall(account, mediaUrl, null);
            Response mediaResponse = null;
            try {
                mediaResponse = apiClient.executeLogged(mediaCall);

                Bitmap bitmap = BitmapFactory.decodeStream(mediaResponse.body().byteStream());

                saveBitmap(bitmap, mediaFile, compressFormat);

            } catch (FileNotFoundException e) {
                Log.e(TAG, "Media file not found.", e);
            } finally {
                // The response is closed on every path, including when decoding or saving fails.
                FileUtils2.closeQuietly(mediaResponse);
            }
        }
    }

    private void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat) throws FileNotFoundException {
        // decodeStream returns null for data it can't decode, and in that case no file is created.
        if (bitmap == null) return;
        FileOutputStream fileOutputStream = new FileOutputStream(file);

        try {
            // Quality 100 is the highest setting. The bitmap is recycled once it is written, so it
            // must not be used afterwards.
            bitmap.compress(compressFormat, 100, fileOutputStream);
            bitmap.recycle();
        } finally {
            FileUtils2.closeQuietly(fileOutputStream);
        }
    }
}
