/*
 * Hosts the add, view or edit screen for a driver document or fuel receipt inside the sub-activity
 * container. onCreate reads the media URI, daily document id, receipt flag and mode from the
 * intent extras, sets the title from the flag and mode, and passes all four to a new
 * AddOrEditDocumentFragment. The title bar's right-hand button reads "Save", or "Edit" in mode 2,
 * and each tap is forwarded to whichever SaveListener was registered last through setSaveListener.
 */
package com.solnonia.drivertraq.driver_documents.addoredit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditDocumentActivity extends VtActivity {
    // 1 = add, 2 = view existing, anything else = edit
    private int dataSource;

    /**
     * Receives taps on the title-bar button; only one listener is held, and a later registration
     * replaces the earlier one.
     */
    public interface SaveListener {
        void onSave();
    }

    private SaveListener saveListener;
    private TextView saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        Bundle intentExtras = getIntent().getExtras();
        Uri mediaUri = intentExtras.getParcelable("EXTRA_MEDIA_URI");
        long dailyDocId = intentExtras.getLong("EXTRA_DAILY_DOCUMENT_ID", -1L);
        boolean isFuelReceipt = intentExtras.getBoolean("EXTRA_IS_FUEL_RECEIPT", false);
        // A missing mode extra falls back to 1, so the screen opens in add mode.
        dataSource = intentExtras.getInt("data_source", 1);

        if (isFuelReceipt) {
            if (dataSource == 1)
                setTitleText("Add Receipt");
            else if (dataSource == 2)
                setTitleText("Receipt Detail");
            else
                setTitleText("Edit Receipt");
        }
        else {
            setTitleText("Document Details");
        }

        // Only add the fragment a single time.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            // After a configuration change the fragment manager restores the earlier fragment into
            // the container, so adding again here would stack a duplicate.
            AddOrEditDocumentFragment fragment = AddOrEditDocumentFragment.newInstance(mediaUri, dailyDocId, isFuelReceipt, dataSource);
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(dataSource == 2)
            saveButton.setText("Edit");
    }

    @Override
    public View createRightView(Context context, ViewGroup parent) {
        saveButton = TitleBarViews.createTitleTextView(context, "Save");

        if(dataSource == 2)
            saveButton.setText("Edit");

        saveButton.setOnClickListener(view -> {
            // Taps made before any listener is registered are ignored.
            if (saveListener != null) {
                saveListener.onSave();
            }
        });

        return saveButton;
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
     }
}
