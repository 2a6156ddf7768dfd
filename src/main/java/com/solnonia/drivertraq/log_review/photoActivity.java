/*
 * Loads driver_log.jpg from the app's files directory and chooses between two PhotoViews by
 * comparing the bitmap's height with the screen height minus 50dp. Tall images go into the scroll
 * container's view, and everything else goes into the plain view. An OutOfMemoryError during
 * loading is reported to Crashlytics, and the views keep their layout visibility. The tap, matrix
 * and fling listeners are attached to the plain photoView only. A sticky EventBus handler can also
 * put a Bitmap into that view.
 */
package com.solnonia.drivertraq.log_review;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.circularprogressbar.DimenUtil;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the log image at a fixed file path in the app's own files. It either fits on screen or
 * sits inside a scroll container.
 */
public class photoActivity extends AppCompatActivity {
    PhotoView photoView;
    private ScrollView scrollContainer;
    private PhotoView scrollPhotoView;
    private Bitmap imageBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        photoView = (PhotoView) findViewById(R.id.photo_view);
        scrollContainer = (ScrollView) findViewById(R.id.scrollView);
        scrollPhotoView = (PhotoView) findViewById(R.id.scroll_photo_view);

        try {
            String Path = getFilesDir() + "/driver_log.jpg";
            File file = new File(Path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, so the image
            // needs half the memory but loses transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            // Get a DisplayMetrics object
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenHeight = metrics.heightPixels;

            // Example: with a 1920px-tall screen at density 3, 50dp is 150px, so the threshold is
            // 1770px and an 1800px image scrolls. A missing or undecodable file gives a null
            // bitmap, which takes the else branch and clears photoView.
            if (bitmap != null && bitmap.getHeight() > (screenHeight - DimenUtil.dpToPx(getResources(), 50.0f))) {
                // image is height of screen, scroll it
                scrollContainer.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                scrollPhotoView.setImageBitmap(bitmap);
            } else {
                // image fits in screen, don't scroll view
                scrollContainer.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            Crashlytics.logException(e);
        }
        // These listeners are set on photoView only; scrollPhotoView keeps PhotoView's default
        // handling.
        photoView.setOnMatrixChangeListener(new MatrixChangeListener());

        photoView.setOnPhotoTapListener(new PhotoTapListener());
        photoView.setOnSingleFlingListener(new SingleFlingListener());
    }
    /**
     * As a sticky subscriber on the main thread, it receives the last posted Bitmap and sets it on
     * photoView only, even when the scroll view is the one showing. runOnUiThread runs the body
     * immediately when called on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)//定义接受的线程
    public void getImageData(final Bitmap image) {
        //获取图片资源
        imageBitmap = image;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoView.setImageBitmap(imageBitmap);
            }
        });
    }
    private class PhotoTapListener implements OnPhotoTapListener {

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            // taps are ignored
        }
    }

    private class MatrixChangeListener implements OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // matrix changes are ignored
        }
    }

    private class SingleFlingListener implements OnSingleFlingListener {

        /**
         * Returning true marks the fling as handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // consume the fling
            return true;
        }
    }

}
