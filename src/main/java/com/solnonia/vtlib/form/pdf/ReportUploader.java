/*
 * Sends report XML to a configured HTTP endpoint through ApiClient and either returns the response
 * text or streams the response into a file. Static helpers turn views and bitmaps into Base64 PNG
 * strings for embedding in that XML. Both request methods build the same POST from the configured
 * scheme, host and path, with the account name and a session cookie as headers. Saved responses
 * land under storageDir with the caller's file name, and parent directories are created as needed.
 */
package com.solnonia.vtlib.form.pdf;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class ReportUploader {
    private static final String TAG = "s";
    private final ApiClient client;
    private final String host;
    private final String path;
    private final String baseUrl;
    private final String appName;
    private final String storageDir;

    public ReportUploader(ApiClient client, String host, String path, String appName, String storageDir) {
        this.client = client;
        this.host = host;
        this.path = path;
        this.appName = appName;
        this.storageDir = storageDir;
        // Same scheme, host and path the requests use, kept as a plain string for getBaseUrl.
        baseUrl = client.getScheme() + "://" + host + "/" + path;
    }

    public static Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        // The drawing cache is copied into a new bitmap before the cache is destroyed, so the
        // returned image stays valid afterwards.
        Bitmap image =  Bitmap.createBitmap(view.getDrawingCache());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        view.destroyDrawingCache();
        return image;
    }

    public static String toBase64Png(Bitmap image, Boolean scale) {
        // A null image yields an empty string rather than null.
        String encodedImage = "";
        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (scale) {
                // Scaling crops and stretches the image to exactly 250 x 250 before encoding.
                image = scaleBitmap(image, 250, 250);
            }
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] raw = stream.toByteArray();
            // Base64.DEFAULT wraps its output into lines, so the string contains newlines.
            encodedImage = Base64.encodeToString(raw, Base64.DEFAULT);
        }
        return encodedImage;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The source rectangle is the centered crop with the target aspect ratio, and the filtered
        // draw stretches that crop over the whole w x h bitmap.
        Rect srcRect = fitRect(bitmapWidth, bitmapHeight, w, h);
        Rect destRect = new Rect(0, 0, w, h);
        Bitmap image = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(bitmap, srcRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return image;
    }

    /**
     * Returns the centered part of a width x height image that has the aspect ratio of maxWidth x maxHeight.
     */
    private static Rect fitRect(int width, int height, int maxWidth, int maxHeight) {
        float fitWidth = (float) width;
        float fitHeight = (float) height;
        float target = (float) maxWidth / (float) maxHeight;
        // Example with a 250 x 250 target (ratio 1.0): a 400 x 200 image has ratio 2.0, so width
        // is cut to 200 with offset 100, giving Rect(100, 0, 300, 200). A 200 x 400 image takes
        // the other branch and gives Rect(0, 100, 200, 300).
        if (fitWidth / fitHeight > target) {
            int scaledWidth = (int) (target * fitHeight);
            int offset = (width - scaledWidth) / 2;
            return new Rect(offset, 0, scaledWidth + offset, height);
        } else {
            int scaledHeight = (int) (fitWidth / target);
            int offset = (height - scaledHeight) / 2;
            return new Rect(0, offset, width, scaledHeight + offset);
        }
    }

    public String postForBody(Account account, String postBody)
            throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException
    {
        // A null or empty body returns null without making any request.
        if (TextUtils.isEmpty(postBody)) {
            return null;
        }
        HttpUrl url = new HttpUrl.Builder()
                .scheme(client.getScheme())
                .host(host)
                .addPathSegments(path)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(ApiClient.MEDIA_TYPE_TEXT_XML, postBody))
                .addHeader("vt-account", account.name)
                .addHeader("Cookie", client.buildSessionCookie(account))
                .build();
        // Reads the whole response body as text and trims surrounding whitespace.
        return client.executeLogged(request).body().string().trim();
    }

    public int downloadTo(Account account, String postBody, String fileName) throws IOException {
        if (TextUtils.isEmpty(postBody)) {
            // Returns 0 for a null or empty body without making a request; 0 is not
            // Activity.RESULT_OK, so DvirPdfFragment treats it as failure.
            return 0;
        }
        HttpUrl url = new HttpUrl.Builder()
                .scheme(client.getScheme())
                .host(host)
                .addPathSegments(path)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(ApiClient.MEDIA_TYPE_TEXT_XML, postBody))
                .addHeader("vt-account", account.name)
                .addHeader("Cookie", client.buildSessionCookie(account))
                .build();
        Response response = null;
        try {
            response = client.executeLogged(request);
            // The response is closed in the finally block even if streaming it to disk fails.
            writeStream(response.body().byteStream(), fileName);
        } finally {
            FileUtils2.closeQuietly(response);
        }
        // -1 equals Activity.RESULT_OK, the success value DvirPdfFragment checks for.
        return -1;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppName() {
        return appName;
    }

    private void writeStream(InputStream in, String fileName) throws IOException {
        File storage = new File(storageDir, fileName);
        File parent = storage.getParentFile();
        // A failed mkdirs is only logged; the FileOutputStream below then fails with
        // FileNotFoundException.
        if (!parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "failed to create storage directory");
            FileLogger.logMessage(TAG, "failed to create storage directory");
        }
        FileOutputStream out = new FileOutputStream(storage);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in 1024-byte chunks until read reports end of stream; only the output stream
            // is closed here, and the input stays with the caller.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            out.close();
        }
    }
}
