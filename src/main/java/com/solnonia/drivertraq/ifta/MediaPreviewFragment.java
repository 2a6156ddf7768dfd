/*
 * Shows one media image as a frameless dialog that closes when the image is tapped. newInstance
 * stores the media in the arguments, onViewCreated reads it back, and showImage decodes a scaled
 * bitmap and rotates it by its EXIF orientation.
 */
package com.solnonia.drivertraq.ifta;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;

public class MediaPreviewFragment extends BaseDialogFragment {
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the Holo Light theme lets the dialog fill the screen without a title or
        // border.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layout.fragment_show_pic, container, false);

        imageView = rootView.findViewById(AppResources.ViewIds.iv_show_pic);
        // Tapping the image is the way to close the preview.
        imageView.setOnClickListener(v -> dismiss());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // With no arguments or no media, nothing is drawn and the image view stays empty.
        if (args == null) {
            return;
        }

        // The key must match the one newInstance writes.
        Media media = (Media) args.getSerializable("arg_media");
        if (media != null) {
            showImage(media);
        }
    }

    private void showImage(Media media) {
        // The orientation comes from the file's EXIF data and is applied after decoding so that
        // the image appears upright.
        int orientation = MediaUtils.getExifRotation(media);
        Bitmap bitmap = MediaUtils.decodeScaledForUpload(media);
        imageView.setImageBitmap(MediaUtils.rotateBitmap(bitmap, orientation));
    }

    public static MediaPreviewFragment newInstance(Media media) {
        Bundle args = new Bundle();
        args.putSerializable("arg_media", media);

        MediaPreviewFragment fragment = new MediaPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
