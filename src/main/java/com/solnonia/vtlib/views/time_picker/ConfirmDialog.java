/*
 * Builds a vertical dialog in code: an optional title from a string resource, the caller's view,
 * then a row with a negative and a positive button of equal width. The constructor is private, so
 * a Builder is the only way to get a dialog; it collects the settings and assembles everything in
 * build().
 */
package com.solnonia.vtlib.views.time_picker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with an optional title, the caller's content view and a negative and a positive button.
 * The buttons only call the listener; the listener decides whether to dismiss.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Both methods are called from button click listeners, which run on the UI thread.
     */
    public interface Listener {
        void onNegativeClick();

        void onPositiveClick();
    }

    private ConfirmDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String negativeText;
        private String positiveText;
        /**
         * A resource id; left at 0, no title is shown.
         */
        private int titleResId;
        private Listener listener;
        /**
         * Added as it is, between the title and the buttons; it must not already have a parent,
         * because adding a view that has one throws.
         */
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public Builder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        /** 0 shows no title. */
        public Builder setTitleResId(int resId) {
            titleResId = resId;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public ConfirmDialog build() {
            // Each build makes a new dialog and a new layout, so one builder can produce several
            // dialogs.
            ConfirmDialog dialog = new ConfirmDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            if (titleResId != 0) {
                TextView title = new TextView(context);
                title.setText(titleResId);
                root.addView(title);
            }
            // Without a view, the dialog holds only the title and the buttons.
            if (view != null) {
                root.addView(view);
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button negative = new Button(context);
            // Both buttons are always added; with null text a button stays blank.
            negative.setText(negativeText);
            negative.setOnClickListener(v -> {
                // The lambda reads the builder's listener at click time, so a setListener call
                // after build still takes effect.
                if (listener != null) listener.onNegativeClick();
            });
            Button positive = new Button(context);
            positive.setText(positiveText);
            positive.setOnClickListener(v -> {
                if (listener != null) listener.onPositiveClick();
            });
            // Width 0 with weight 1 on both buttons splits the row evenly; a 600 px row gives 300
            // px each.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            buttons.addView(negative, lp);
            // The second button gets its own copy of the same params, so the two views do not
            // share one LayoutParams object.
            buttons.addView(positive, new LinearLayout.LayoutParams(lp));
            root.addView(buttons);
            // The root becomes the dialog's whole content.
            dialog.setContentView(root);
            return dialog;
        }
    }
}
