/*
 * Asks the user to confirm a daily-logs setting change, warning that a re-login may be needed,
 * inside a custom AlertDialog. onCreateDialog inflates the layout, and initViews sets the fixed
 * title, message and yes label and wires both views. Each tap dismisses the dialog and then calls
 * the matching listener. Both public listener fields must be assigned before a tap, because their
 * getters throw while unset. Tags exposes the dialog tag and two fixed strings.
 */
package com.solnonia.vtlib.dialogs.dailylogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SendReportDialog extends BaseDialogFragment {
    /**
     * Assigned directly from outside, since this class has no setters.
     */
    public OnYesClickListener onYesClickListener;
    public OnCancelClickListener onCancelClickListener;

    private static final String changedMessage = "daily logs number is changed";
    private static final String tempStorageTag = "daily logs temp storage";
    public static final SendReportDialog.Tags tags;
    private static final String dialogTag;

    /**
     * Throws when unset, after the dialog has already been dismissed by the cancel view.
     */
    public final OnCancelClickListener getOnCancelClickListener() {
        OnCancelClickListener listener = this.onCancelClickListener;
        if(this.onCancelClickListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onCancelClickListener");
        }

        return listener;
    }

    public final OnYesClickListener getOnYesClickListener() {
        OnYesClickListener listener = this.onYesClickListener;
        if(this.onYesClickListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onYesClickListener");
        }

        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_send_report, null);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        this.initViews(view);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
        return dialog;
    }

    /**
     * The layout's views act as buttons, so the builder gets none.
     */
    private final void initViews(View view) {
        View found = view.findViewById(R.id.tv_title);
        TextView title = (TextView)found;
        found = view.findViewById(R.id.tv_content);
        TextView content = (TextView)found;
        Intrinsics.checkExpressionValueIsNotNull(title, "title");
        // Title, message and yes label are literals, not string resources.
        title.setText("WARNING");
        Intrinsics.checkExpressionValueIsNotNull(content, "content");
        content.setText("You may need to re-login to the application to see the new changes.\n\nDo you want to change this setting?");
        found = view.findViewById(R.id.btn_yes);
        TextView yes = (TextView)found;
        found = view.findViewById(R.id.btn_cancel);
        TextView cancel = (TextView)found;
        Intrinsics.checkExpressionValueIsNotNull(yes, "yes");
        // The cancel view keeps whatever label the layout gives it.
        yes.setText("Yes");
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The dialog is dismissed first, so an unset yes listener throws after the dialog
                // has closed.
                SendReportDialog.this.dismiss();
                SendReportDialog.this.getOnYesClickListener().onYes();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                SendReportDialog.this.dismiss();
                SendReportDialog.this.getOnCancelClickListener().onCancel();
            }
        });
    }

    static {
        tags = new SendReportDialog.Tags((DefaultConstructorMarker)null);
        String tag = tags.getClass().getName();
        // dialogTag is the binary name of the nested Tags class, ending in "$Tags".
        dialogTag = tag;
    }

    public static final class Tags {
        private Tags() {
        }

        public Tags(DefaultConstructorMarker marker) {
            this();
        }

        public final String getDialogTag() {
            return SendReportDialog.dialogTag;
        }
        /**
         * Fixed strings that are not used inside this class.
         */
        public final String getChangedMessage() {
            return SendReportDialog.changedMessage;
        }
        public final String getTempStorageTag() {
            return SendReportDialog.tempStorageTag;
        }
    }
}
