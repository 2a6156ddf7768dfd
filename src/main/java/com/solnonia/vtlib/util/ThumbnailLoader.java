package com.solnonia.vtlib.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;

import java.lang.ref.WeakReference;

/**
 * Decodes on a background thread and hands the bitmap to the listener on the UI thread.
 */
public class ThumbnailLoader extends AsyncTask<Long, Void, Bitmap> {
	
	/**
	 * Held weakly so a pending task does not keep the view alive.
	 */
	private WeakReference<ImageView> imageViewRef;
	/**
	 * Captured at construction, which needs a non-null view. Delivery happens only if the view
	 * still has this id.
	 */
	private int viewId;
	private OnThumbnailReadyListener listener;
	private Media media;

	public interface OnThumbnailReadyListener
	{
		public void onThumbnailReady(Bitmap bitmap, Media media, ImageView imageView);
	}
	
	/**
	 * Creates a task that loads the thumbnail for the given {@code Media} for the given {@code ImageView}.
	 * 
	 * @param media The media to decode the thumbnail for
	 * @param view The {@code ImageView} to put the thumb nail into
	 */
	public ThumbnailLoader(Media media, ImageView view)
	{
		super();

		this.imageViewRef = new WeakReference<ImageView>(view);
		this.viewId = view.getId();
		this.media = media;
	}

	
	public void setListener(OnThumbnailReadyListener l)
	{
		this.listener = l;
	}

	@Override
	protected Bitmap doInBackground(Long... params) {

        // Decode scaled to 200 and rotate by the EXIF orientation
        int exifRotation = MediaUtils.getExifRotation(media);
        // 200 is the size passed to decodeScaledFile. The result is then rotated by the EXIF
        // angle.
        Bitmap b = MediaUtils.decodeScaledFile(media.getPath(), 200);
		return MediaUtils.rotateBitmap(b, exifRotation);
	}
	
	protected void deliverBitmap(Bitmap bitmap) {

		super.onPostExecute(bitmap);

        if (imageViewRef == null) return;
        if (imageViewRef.get() == null ) return;

		if (viewId == imageViewRef.get().getId())
		{
			// With no listener set, the bitmap is dropped.
			if (listener != null)
			{
				listener.onThumbnailReady(bitmap, media, imageViewRef.get());
			}
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		deliverBitmap(bitmap);
	}
}
