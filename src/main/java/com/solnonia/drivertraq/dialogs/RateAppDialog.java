/*
 * Asks the user for a star rating and routes the result. Four stars or more opens the app's store
 * page, turns off the rating prompt preference and requests an incremental sync of everything; a
 * lower rating opens RatingFeedbackDialog with the chosen value. Ok stays disabled until a rating
 * above zero is set, which the rating listener and a first call at the end of bindViews keep
 * current. Every outcome is tracked as an event and ends with dismissAllowingStateLoss.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsSeekBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.MixpanelTracker;

import java.lang.reflect.Field;

public final class RateAppDialog extends BaseDialogFragment {
    private RatingBar ratingBar;
    private TextView okButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.setContentView(AppResources.Layout.dialog_rating_app);
        // With cancel off and outside touches ignored, only ok or not-now can close the dialog.
        this.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        this.bindViews(dialog.getWindow().getDecorView());
        return dialog;
    }

    public final void bindViews(View view) {
        this.ratingBar = (RatingBar) view.findViewById(AppResources.ViewIds.rating_bar);
        this.setRatingBarTouchOffset(this.ratingBar, 0.33F);

        RatingBar.OnRatingBarChangeListener ratingListener = (new RatingBar.OnRatingBarChangeListener() {
            @Override
            public final void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                RateAppDialog.this.updateOkButton();
            }
        });
        // The listener is attached before okButton is assigned, but attaching a listener does not
        // fire it, so updateOkButton is not reached before the button exists.
        this.ratingBar.setOnRatingBarChangeListener(ratingListener);
        this.okButton = (TextView) view.findViewById(AppResources.ViewIds.ok_btn);
        this.okButton.setOnClickListener((new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                float rating = RateAppDialog.this.ratingBar.getRating();
                // The rating is truncated for the event text, so 3.5 stars is logged as "Rating =
                // 3".
                MixpanelTracker.trackEvent("Give Ratings", "Outcome", "Rating = " + (int) rating);
                if (rating >= 4.0f) {
                    DeviceUtils.openPlayStore(RateAppDialog.this.getActivity(), "com.example.eldapp");
                    IUserPreferences userPrefs = RateAppDialog.this.getUserPreferences();
                    userPrefs.setShowRatingPop(false);
                    AppComponent appComponent = RateAppDialog.this.getApplicationComponent();
                    appComponent.getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, RateAppDialog.this.getUserSession());
                } else {
                    RatingFeedbackDialog.factory.createInstance(rating).show(RateAppDialog.this.getFragmentManager(), null);
                }
                RateAppDialog.this.dismissAllowingStateLoss();
            }
        }));
        view.findViewById(AppResources.ViewIds.not_now).setOnClickListener((new View.OnClickListener() {


            @Override
            public final void onClick(View it) {
                MixpanelTracker.trackEvent("Give Ratings", "Outcome", "Not Now");
                RateAppDialog.this.dismissAllowingStateLoss();
            }
        }));
        // Sets the starting enabled state, since no rating change has fired yet; a bar at 0 leaves
        // ok disabled.
        this.updateOkButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(AppResources.ColorIds.transparent);
            window.setGravity(Gravity.CENTER);
        }
    }

    private final void updateOkButton() {
        // Color and enabled state change together: the theme color when usable, a fixed literal
        // color when no rating is set.
        if (this.ratingBar.getRating() > 0) {
            this.okButton.setTextColor(this.getResources().getColor(AppResources.ColorIds.DodgerBlue));
            this.okButton.setEnabled(true);
        } else {
            this.okButton.setTextColor(Color.parseColor("#AFB6C2"));
            this.okButton.setEnabled(false);
        }
    }

    // sets the bar's private touch offset through reflection
    private final void setRatingBarTouchOffset(RatingBar bar, float offset) {
        try {
            // The field is looked up on AbsSeekBar, where it is declared, because getDeclaredField
            // does not search superclasses and RatingBar only inherits it.
            Field f = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
            f.setAccessible(true);
            f.setFloat(bar, offset);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
