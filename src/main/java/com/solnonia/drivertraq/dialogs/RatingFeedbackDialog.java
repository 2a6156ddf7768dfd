/*
 * Factory stores the rating in the arguments under "rating", and onCreateDialog reads it back and
 * shows a free-text field. The send button then tracks two "Give Ratings" events: one with the
 * rating and one with the typed feedback.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.MixpanelTracker;

/** Asks a user who rated the app below four stars what to improve, and tracks the answer with the rating. */
public class RatingFeedbackDialog extends BaseDialogFragment {
    public static final Factory factory = new Factory();

    public static final class Factory {
        private Factory() {
        }

        /**
         * The rating travels in the arguments rather than in a field, so it is still available
         * when the framework recreates the fragment from its arguments.
         */
        public RatingFeedbackDialog createInstance(float rating) {
            RatingFeedbackDialog dialog = new RatingFeedbackDialog();
            Bundle arguments = new Bundle();
            arguments.putFloat("rating", rating);
            dialog.setArguments(arguments);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This requires arguments set by createInstance. A dialog made with the plain constructor
        // has no arguments here.
        final float rating = getArguments().getFloat("rating");
        final EditText feedback = new EditText(getActivity());
        feedback.setHint(R.string.rating_feedback_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rating_feedback_title)
                .setView(feedback)
                .setPositiveButton(R.string.rating_feedback_send, (dialog, which) -> {
                    MixpanelTracker.trackEvent("Give Ratings", "Rating", String.valueOf(rating));
                    // The feedback is tracked exactly as typed, even when it is empty. Cancel
                    // sends neither event.
                    MixpanelTracker.trackEvent("Give Ratings", "Feedback", feedback.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
