/*
 * Lets the user draw a signature on a GestureOverlayView and hands it back to the hosting activity
 * as its result. Clear wipes the pad. Done renders the current gesture into a bitmap, encodes it
 * with DeviceUtils.encodeBitmap and sets RESULT_OK with that string under
 * EXTRA_SIGNATURE_RESULT_KEY. When nothing has been drawn it sets RESULT_CANCELED with an empty
 * intent. Both paths finish the activity.
 */
package com.solnonia.vtlib.signature;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;

public class SignatureFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the pad from this fragment's most recently inflated view. onClick
     * always acts on that pad.
     */
    private GestureOverlayView signaturePad;

    /**
     * The arguments bundle is empty; setting it still gives the fragment a non-null
     * getArguments().
     */
    public static SignatureFragment newInstance() {
        SignatureFragment fragment = new SignatureFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.fragment_signature_change, container, false);

        signaturePad = (GestureOverlayView) view.findViewById(AppResources.ViewIds.signaturePad);
        View clearBtn = view.findViewById(AppResources.ViewIds.signatureClearBtn);
        View doneBtn = view.findViewById(AppResources.ViewIds.signatureDoneBtn);
        clearBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.ViewIds.signatureClearBtn) {
            // Cancels any clear fade still running, then clears the gesture with animation and
            // drops child views of the overlay.
            signaturePad.cancelClearAnimation();
            signaturePad.clear(true);
            signaturePad.removeAllViews();
        } else if (v.getId() == AppResources.ViewIds.signatureDoneBtn) {
            String signature = createSignatureImage(signaturePad);
            Intent i = new Intent();
            // A null signature occurs only when the pad holds no gesture.
            if (signature != null) {
                i.putExtra("EXTRA_SIGNATURE_RESULT_KEY", signature);
                getActivity().setResult(Activity.RESULT_OK, i);
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED, i);
            }
            getActivity().finish();
        }
    }

    private String createSignatureImage(GestureOverlayView signaturePad) {

        Gesture gesture = signaturePad.getGesture();
        if (gesture == null) {
            return null;
        }

        int padding = 5;

        // The bitmap is the gesture's bounding box plus 5 px on each axis, so a 200x80 gesture
        // gives 205x85. The padding also keeps both sides at least 5, which createBitmap requires
        // to be positive.
        int w = (int) gesture.getBoundingBox().width() + padding;
        int h = (int) gesture.getBoundingBox().height() + padding;

        Path gesturePath = gesture.toPath();

        // A new ARGB_8888 bitmap starts fully transparent, so only the drawn strokes are opaque.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();

        // Set antialiasing options
        p.setAntiAlias(true);
        p.setDither(true);

        // Set paint options
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(2f);

        // Handle size/scaling issues
                /*
                 * We compute the bounding rectangle of the gesture path, and use
				 * it to create properly scaled RectF object that we can use to
				 * center the gesture in our image view.
				 */
        RectF bb = new RectF();
        gesturePath.computeBounds(bb, true);

                /*
                 * Compute ratios to scale the signature to the image.
				 */
        float xRatio = (float) w / bb.width();
        // The two ratios are bitmap size over path bounds. With bounds 200x80 in a 205x85 bitmap,
        // xRatio is 1.025 and yRatio about 1.0625.
        float yRatio = (float) h / bb.height();

                /*
                 * Default to the smallest ratio to avoid cutting any line
				 * segment
				 */
        float ratio = xRatio;

        // Taking the smaller ratio (1.025 in the example) keeps both axes inside the bitmap after
        // scaling.
        if (yRatio < ratio) {
            ratio = yRatio;
        }

        // This replaces the 2f width set above. The canvas scale also applies to strokes, so 8
        // becomes about 8.2 px at a ratio of 1.025.
        p.setStrokeWidth(8);

        // Handle the positioning
        float leftPadding = -bb.left + (w - (bb.width() * ratio)) / 2f;
        float topPadding = -bb.top + (h - (bb.height() * ratio)) / 2f;
        // The offset is applied before scaling, so a point x ends up at ratio*(x+leftPadding).
        // With bounds left 30, width 200, w 205 and ratio 1.025, leftPadding is -30, so the path
        // spans 0 to 205. With top 10, height 80 and h 85, topPadding is -8.5, so the path spans
        // about 1.5 to 83.5.
        gesturePath.offset(leftPadding, topPadding);

        // Draw
        c.translate(0, 0);
        // Scaling the canvas rather than the path also thickens the stroke by the same ratio.
        c.scale(ratio, ratio);
        c.drawPath(gesturePath, p);

        // The bitmap is returned only in encoded form; the fragment keeps no reference to it.
        return DeviceUtils.encodeBitmap(b);
    }
}
