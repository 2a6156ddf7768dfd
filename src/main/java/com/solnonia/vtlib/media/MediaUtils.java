/*
 * Static helpers for camera media: picking a timestamped output file under the public Pictures
 * directory, reading EXIF orientation, decoding images at a smaller size for previews and for
 * upload, and rotating bitmaps. saveRotatedImageAsync chains these in the background. It decodes
 * the photo to about 1.2 million pixels, turns it upright by its EXIF rotation, writes it back as
 * JPEG quality 50 over the same path, and then tells the context if the context implements
 * ImageSaveCallback.
 */
package com.solnonia.vtlib.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MediaUtils {

  private static String LOG_PREFIX = "com.solnonia.vtlib.media.b";

  /**
   * First reads only the size, then decodes with a sample factor of the longer side divided by
   * sizeRequired. For example, 4000x3000 with 200 gives 20, which the decoder rounds down to 16,
   * giving about 250x188. An image smaller than sizeRequired gives 0, which the decoder treats as
   * 1. sizeRequired of 0 throws ArithmeticException. The result is null when the size cannot be
   * read.
   */
  public static Bitmap decodeScaledFile(String file, int sizeRequired) {
    Bitmap scaledBitmap = null;
    File f = new File(file);
    BitmapFactory.Options o = new BitmapFactory.Options();

    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(f.getPath(), o);

    if (o.outWidth != -1 && o.outHeight != -1) {
      int imageHeight = o.outHeight > o.outWidth ? o.outHeight : o.outWidth;
      int factor = imageHeight / sizeRequired;

      // Decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = factor;
      scaledBitmap = BitmapFactory.decodeFile(f.getPath(), o2);
    }

    return scaledBitmap;
  }

  /**
   * Returns null when the directory cannot be created. startCamera checks for that before it
   * starts the camera.
   */
  public static Uri createOutputUri(Context context, MediaType mediaType) {
    String imageFileName = buildOutputFilePath(mediaType);
    if (imageFileName == null) {
      return null;
    }
    File imageFile = new File(imageFileName);
    return FileUtils2.getFileUri(context, imageFile);
  }

  private static String buildOutputFilePath(MediaType mediaType) {
    final String mediaDirectoryName = Environment.DIRECTORY_PICTURES;
    // Files go into a "Fieldbook" folder inside the shared Pictures directory, which is created
    // when it does not exist.
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(mediaDirectoryName), "Fieldbook");

    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
      Log.e(LOG_PREFIX + ".getOutputMediaFileName", "failed to create directory");
      return null;
    }

    // The timestamp is accurate to the second, so a name built in the same second repeats.
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss");
    String timeStamp = formatter.print(DateTime.now());
    String mediaFile;

    // Any type other than IMAGE, VIDEO included, gets the VID_ prefix and .mp4.
    if (mediaType == MediaType.IMAGE) {
      mediaFile = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
    } else {
      mediaFile = mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";
    }

    return mediaFile;
  }

  /**
   * Removes the file if it exists.
   *
   * @param fullPath full path to file
   * @return true if file exists and was deleted, false otherwise
   */
  public static boolean deleteFile(String fullPath) {
    if (TextUtils.isEmpty(fullPath)) {
      return false;
    }

    File file = new File(fullPath);

    return file.exists() && file.delete();
  }

  /**
   * Returns the amount of rotation in degrees defined by the given media's
   * EXIF orientation attribute. Valid rotation values: 0, 90, 180, 270 degrees.
   *
   * @param media the media with Exif attribute
   * @return the amount of rotation in degrees defined by the exif attribute, 0 for failure, 0, 90, 180, or 270 on
   * success
   */
  public static int getExifRotation(Media media) {
    try {
      ExifInterface exif = new ExifInterface(media.getPath());
      // A missing tag counts as normal, and mirrored orientations also fall through to 0.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
      }
    } catch (IOException e) {
      Log.e(MediaUtils.class.getSimpleName(), "Error getting rotation", e);
    }

    return 0;
  }

  /**
   * Shrinks the image to about 1.2 million pixels, keeping its aspect ratio. Images at or below
   * that size are decoded at full size.
   */
  public static Bitmap decodeScaledForUpload(Media media) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(media.getPath(), options);

    int inputSampleFactor = 1;
    // When the size cannot be read, both sides are -1 and the product is 1, so the full decode
    // below runs.
    double imageSize = options.outWidth * options.outHeight;

    // Finds the first integer factor that brings the area to or below the target. For 4000x3000
    // (12,000,000 pixels), factor 3 still leaves about 1,333,000, so the loop stops at 4.
    while (imageSize * (1.0 / Math.pow(inputSampleFactor, 2)) > 1.2E06) {
      inputSampleFactor++;
    }

    if (inputSampleFactor > 1) {
      // Decode bitmap with inSampleSize set
      // NOTE: get size based on factor, then scale to exactly target size
      options = new BitmapFactory.Options();
      // One factor less keeps the decoded image above the target, so the final scaling only
      // shrinks it. In the 4000x3000 example, 3 is rounded down to 2 by the decoder, giving
      // 2000x1500.
      options.inSampleSize = inputSampleFactor - 1;

      Bitmap intermediateBitmap = BitmapFactory.decodeFile(media.getPath(), options);

      double intermediateWidth = intermediateBitmap.getWidth();
      double intermediateHeight = intermediateBitmap.getHeight();
      double aspectRatio = intermediateWidth / intermediateHeight;

      // Solves width × height = 1,200,000 at the intermediate aspect ratio. For 2000x1500, the
      // height is about 948.7 and the width about 1264.9, which become 1264x948.
      double targetHeight = Math.sqrt(1.2E06 / aspectRatio);
      double targetWidth = intermediateWidth * (targetHeight / intermediateHeight);

      Bitmap scaledBitmap = Bitmap.createScaledBitmap(intermediateBitmap, (int) targetWidth, (int) targetHeight, true);
      intermediateBitmap.recycle();
      System.gc();
      return scaledBitmap;
    } else {
      return BitmapFactory.decodeFile(media.getPath());
    }
  }

  /**
   * Rotates about the center, and the new bitmap takes the rotated size, so 90 or 270 swap width
   * and height. A null bitmap or 0 degrees returns the input. When a new bitmap is made, the input
   * is recycled, so callers must use only the returned one.
   */
  public static Bitmap rotateBitmap(Bitmap b, int degrees) {
    if (degrees != 0 && b != null) {
      Matrix m = new Matrix();
      m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);

      try {
        Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (b != b2) {
          b.recycle();
          b = b2;
        }
      } catch (OutOfMemoryError ex) {
        throw ex;
      }
    }

    return b;
  }

  /**
   * Without storage permission no task is started, and no callback follows.
   */
  public static void saveRotatedImageAsync(Media media, Context context) {
    if (PermissionRequester.isGranted(context, PermissionGroup.Storage)) {
      new ImageSaveTask().execute(media, context);
    }
  }

  /**
   * Expects its arguments in this order: the Media, then the Context. The context is kept in a
   * field during the background work so that onPostExecute can use it for the callback.
   */
  private static class ImageSaveTask extends AsyncTask<Object, Integer, Integer> {

    private Exception saveError;
    private Context context;

    @Override
    protected Integer doInBackground(Object[] objects) {
      return saveImage(objects);
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
      notifyCallback(resultCode);
    }

    protected Integer saveImage(Object... objects) {
      Media media = (Media) objects[0];
      context = (Context) objects[1];

      // The early exits return 0, which is not RESULT_OK (-1), so notifyCallback skips the
      // callback for them.
      if (isCancelled()) {
        return 0;
      }

      int rotation = MediaUtils.getExifRotation(media);

      Bitmap bitmap = MediaUtils.rotateBitmap(
          MediaUtils.decodeScaledForUpload(media),
          rotation);

      if (bitmap == null) {
        return 0;
      }

      try {
        // Writes over the original file. Bitmap.compress writes no EXIF orientation, so later
        // reads of this file give rotation 0 and the image is not rotated twice.
        OutputStream outputStream = context.getContentResolver().openOutputStream(Uri.fromFile(new File(media.getPath())));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        outputStream.close();
      } catch (IOException e) {
        saveError = e;
      }

      return Activity.RESULT_OK;
    }

    protected void notifyCallback(Integer resultCode) {
      // Only a context that implements ImageSaveCallback is told, and only on RESULT_OK.
      if (resultCode == Activity.RESULT_OK && context != null && context instanceof ImageSaveCallback) {
        ((ImageSaveCallback) context).onImageSaved(Activity.RESULT_OK);
      }
    }
  }

  public interface ImageSaveCallback {

    void onImageSaved(int resultCode);
  }

  public enum MediaType {
    IMAGE,
    VIDEO
  }

}
