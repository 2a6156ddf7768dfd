/*
 * Hosts either the document list or the fuel-receipt list in one DriverDocumentFragment, chosen by
 * the ARG_IS_FUEL_RECEIPT boolean intent extra. createRightView builds a selector toggle and an
 * add button on the right side of the title bar. Their clicks are forwarded to whichever
 * DocumentActionListener was registered through setActionListener, and onDestroy drops that
 * listener.
 */
package com.solnonia.drivertraq.driver_documents;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.VtActivity;

public class DriverDocumentListActivity extends VtActivity {

    private ImageView selectorButton;
    private ImageView addButton;
    private boolean isFuelReceipt;
    private DriverDocumentListActivity.DocumentActionListener actionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        // A missing extra means the plain document list.
        isFuelReceipt = getIntent().getBooleanExtra("ARG_IS_FUEL_RECEIPT", false);
        setTitleText(isFuelReceipt ? getResources().getString(AppResources.StringResources.title_activity_fuel_receipt) : getResources().getString(AppResources.StringResources.document_activity_title));

        // Hide the selector button for fuel receipts.
        if (isFuelReceipt) {
            // Relies on createRightView having already assigned selectorButton by this point.
            selectorButton.setVisibility(View.GONE);

            // When the activity is recreated, the fragment manager already holds the fragment in
            // the container, so returning here avoids adding a second copy.
            if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) != null) {
                return;
            }

            DriverDocumentFragment fragment = DriverDocumentFragment.newInstance(true);
            getFragmentManager()
                    .beginTransaction()
                    .add(AppResources.ViewIds.sub_activity_content, fragment)
                    .commit();

        } else {
            if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) != null) {
                return;
            }

            // isFuelReceipt is false in this branch, so the fragment is created for documents.
            DriverDocumentFragment fragment = DriverDocumentFragment.newInstance(isFuelReceipt);
            getFragmentManager()
                    .beginTransaction()
                    .add(AppResources.ViewIds.sub_activity_content, fragment)
                    .commit();
        }
    }

    /**
     * Picks the same title string as onCreate, based on isFuelReceipt.
     */
    @Override
    public String getTitleText() {
        return isFuelReceipt ? getResources().getString(AppResources.StringResources.title_activity_fuel_receipt) : getResources().getString(AppResources.StringResources.document_activity_title);
    }

    /**
     * Both buttons sit in a horizontal LinearLayout centred in the right wrapper, and that
     * LinearLayout is returned as the title bar's right view.
     */
    @Override
    public View createRightView(Context context, ViewGroup rightWrapper) {

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setLayoutParams(params);

        // Selector button.
        selectorButton = TitleBarViews.createDrawableImageView(context, AppResources.DrawableIds.document_list_add_selector);

        // Add document button.
        addButton = TitleBarViews.createDrawableImageView(context, AppResources.DrawableIds.document_list_add);

        // Give the buttons a fixed width in the title bar
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(40), LinearLayout.LayoutParams.MATCH_PARENT);
        // Both buttons share one params object: 40dp wide and the full height of the title bar.
        addButton.setLayoutParams(buttonParams);
        selectorButton.setLayoutParams(buttonParams);

        // Make the images fit the buttons
        addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectorButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        wrapper.addView(selectorButton);
        wrapper.addView(addButton);

        // The selector flips its own selected state on each click, then notifies the listener if
        // one is set.
        selectorButton.setOnClickListener(view -> {
            selectorButton.setSelected(!selectorButton.isSelected());

            if (actionListener != null) {
                actionListener.onSelectorClicked();
            }
        });

        addButton.setOnClickListener(view -> {

            if (actionListener != null) {
                actionListener.onAddClicked();
            }
        });

        return wrapper;
    }

    public void setActionListener(DriverDocumentListActivity.DocumentActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference so the destroyed activity no longer holds the registered listener.
        actionListener = null;
    }

    /**
     * Receives the title-bar button clicks; it is set through setActionListener and cleared in
     * onDestroy.
     */
    public interface DocumentActionListener {
        void onAddClicked();

        void onSelectorClicked();
    }
}
