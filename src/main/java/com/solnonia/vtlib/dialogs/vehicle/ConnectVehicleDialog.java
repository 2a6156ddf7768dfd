/*
 * Asks the user to confirm connecting to a vehicle and passes the chosen button to a listener. The
 * asset travels in the fragment arguments and is read back in onAttach, so onCreateDialog can put
 * its name in the message. All three buttons go to onClick. The manual-connection button first
 * needs the injected checker to report the user as a fleet or asset admin.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.VtDialogInjector;
import com.solnonia.vtlib.util.UserPermissionChecker;

public class ConnectVehicleDialog extends BaseDialogFragment
    implements DialogInterface.OnClickListener
{

    /**
     * Filled by injection rather than by a constructor; onClick reads it only for the neutral
     * button.
     */
    UserPermissionChecker connectionChecker;

    private ConnectVehicleListener listener;

    private IAsset asset;

    /**
     * The asset is stored under the key that onAttach reads back. Retaining the instance also
     * keeps the listener field, which is not in the arguments, across configuration changes.
     */
    public static ConnectVehicleDialog newInstance(IAsset selectedVeh)
    {
        ConnectVehicleDialog f = new ConnectVehicleDialog();

        Bundle args = new Bundle();
        args.putSerializable("SELECTED_VEHICLE", selectedVeh);
        f.setRetainInstance(true);
        f.setArguments(args);
        return f;
    }
    
    public void setListener(ConnectVehicleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void inject(AppComponent appComponent)
    {
        // Builds the injector from the app component and this dialog, which is how
        // connectionChecker gets its value.
        VtDialogInjector.builder().appComponent(appComponent).dialog(this).build().inject(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle args = getArguments();
        // Read on every attach, which keeps the value set before onCreateDialog even after
        // recreation. A null asset makes getName() throw in onCreateDialog.
        asset = (IAsset) args.getSerializable("SELECTED_VEHICLE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        // The format string gets the asset's name as its argument, and every button below uses
        // this fragment as its click listener.
        String message = String.format(getString(R.string.connect_to_vehicle_format), asset.getName());
        adBuilder.setTitle(getString(R.string.connect_to_vehicle))
                .setMessage(message)
                .setPositiveButton(getString(R.string.connect), this)
                .setNegativeButton(getString(R.string.cancel), this)
                .setNeutralButton(getString(R.string.manual_connection), this);
        return adBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        Activity activity = getActivity();
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                // A listener set through setListener wins, and the activity is used only when none
                // was set and it implements the interface. With neither, the click only cancels
                // the dialog.
                if (listener != null) {
                    listener.onConnect(this);
                } else if (activity instanceof ConnectVehicleListener)
                    ((ConnectVehicleListener) activity).onConnect(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    listener.onCancel(this);
                } else if (activity instanceof ConnectVehicleListener)
                    ((ConnectVehicleListener) activity).onCancel(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // A user who is neither a fleet admin nor an asset admin gets an error dialog
                // instead. The return skips dialog.cancel(), so no cancel callback fires for that
                // click.
                if (!connectionChecker.isFleetOrAssetAdmin(getUserId())) {
                    InfoDialog.newInstance(getAppContext().getString(R.string.manual_connection_error_title),
                            getAppContext().getString(R.string.manual_connection_error), null, null)
                            .show(getFragmentManager(), "ErrorDialog");
                    return;
                } else {
                    if (this.listener != null) {
                        this.listener.onManualConnection(this);
                    } else if (activity instanceof ConnectVehicleListener) {
                        ((ConnectVehicleListener) activity).onManualConnection(this);
                    }
                }
                break;
        }
        dialog.cancel();
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message of a retained fragment keeps view teardown during a
        // configuration change from reporting a dismissal that would remove the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public interface ConnectVehicleListener {
        void onConnect(DialogFragment dialog);
        void onCancel(DialogFragment dialog);
        void onManualConnection(DialogFragment dialog);
    }
}
