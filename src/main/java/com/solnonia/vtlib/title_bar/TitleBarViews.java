/*
 * Builds the standard pieces of a title bar: FrameLayout params for the three TitleBar slots,
 * padded image views and title text views. Each params object wraps content in width, fills the
 * slot's height and is centered vertically; the three differ only in their side margins. Text
 * sizes and colors come from the application's resources.
 */
package com.solnonia.vtlib.title_bar;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.views.SelectorImageView;
import com.solnonia.vtlib.views.SelectorTextView;

public class TitleBarViews {


    public static FrameLayout.LayoutParams createMiddleLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = DeviceUtils.dpToPx(1);
        params.rightMargin = DeviceUtils.dpToPx(5);
        return params;
    }

    public static FrameLayout.LayoutParams createRightLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.rightMargin = DeviceUtils.dpToPx(10);
        return params;
    }

    public static FrameLayout.LayoutParams createLeftLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = android.view.Gravity.CENTER_VERTICAL;
        params.leftMargin = DeviceUtils.dpToPx(10);
        return params;
    }

    /**
     * Both image helpers start from createBaseImageView, so a given drawable and the back icon get
     * the same padding and scaling.
     */
    public static ImageView createDrawableImageView(Context context, int drawableId) {
        ImageView imageView = createBaseImageView(context);
        imageView.setImageDrawable(context.getResources().getDrawable(drawableId));
        return imageView;
    }

    public static ImageView createBackImageView(Context context) {
        ImageView imageView = createBaseImageView(context);
        imageView.setImageResource(AppResources.DrawableIds.login_back);
        return imageView;
    }

    public static ImageView createBaseImageView(Context context) {
        SelectorImageView imageView = new SelectorImageView(context);
        int px10 = DeviceUtils.dpToPx(10);
        // No left padding and dpToPx(10) on the other three sides; CENTER_INSIDE shrinks a larger
        // image to fit but never enlarges a smaller one.
        imageView.setPadding(0, px10, px10, px10);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    public static TextView createTitleTextView(Context context, String title) {
        TextView textView = new SelectorTextView(context);
        textView.setSingleLine();

        // A null title or one under five characters uses TextSize_16, longer ones TextSize_14:
        // "Save" (4 characters) gets 16, "Submit" (6) gets 14.
        float textSize = VtApplication.getInstance().getResources().getDimension(AppResources.DimenIds.TextSize_14);
        if (title == null || title.length() < 5) {
            textSize = VtApplication.getInstance().getResources().getDimension(AppResources.DimenIds.TextSize_16);
        }
        // getDimension already returns pixels, so the size is set in px to avoid scaling it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        textView.setGravity(Gravity.CENTER);//所有内部内容根据 TextView 边界居中
        // The view carries right-slot params, and since the set methods keep existing params, it
        // keeps them in whatever slot it lands.
        FrameLayout.LayoutParams params = createRightLayoutParams();
        int px10 = DeviceUtils.dpToPx(10);
        textView.setPadding(px10, 0, px10, 0);
        textView.setLayoutParams(params);
        textView.setText(title);
        textView.setTextColor(VtApplication.getInstance().getResources().getColorStateList(AppResources.ColorIds.title_bar_text_color));
        return textView;
    }

    /**
     * Sets no layout params, so a TitleBar slot gives it that slot's defaults; text too long for
     * one line ends with an ellipsis.
     */
    public static TextView createPlainTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        float textSize = VtApplication.getInstance().getResources().getDimension(AppResources.DimenIds.TextSize_16);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(VtApplication.getInstance().getResources().getColorStateList(AppResources.ColorIds.title_bar_text_color));

        return textView;
    }
}
