/*
 * Builds an ELD data-transfer file of the driver's hours-of-service records and sends it by email,
 * web service, Bluetooth-tethered web service, or USB, from a bottom-anchored dialog. On first
 * start it filters the driver's records to the current cycle window on a computation thread,
 * collects the vehicles those records name, and fills both a spinner and an expandable list with
 * them. Picking a channel opens a comment dialog whose result returns through onActivityResult and
 * starts the matching transfer. Each transfer rebuilds an EldDataSource from the shared fields
 * (history, vehicles, selected vehicle, time window, ELD ids) and reports the outcome by toast and
 * local broadcast.
 */
package com.solnonia.drivertraq.elddatatransfer;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.drivertraq.dialogs.VehicleListAdapter;
import com.solnonia.drivertraq.equipment.manage.AssetAdapter;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.eldexport.EldDataSource;
import com.solnonia.eldexport.EldFileWriter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.FmcsaResponseModel;
import com.solnonia.model.impl.FmcsaSubmitModel;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.TransferDataDialogComponentImpl;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.NestedExpandableListView;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;
import java8.util.Objects;
import java8.util.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Listens both for the channel rows' clicks and for spinner selection; spinner selection and list
 * child clicks both write selectedVehicle, so whichever happened last decides what is exported.
 */
public class TransferDataDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    @Inject
    AppPreferences devicePrefs;
    @Inject
    FmcsaClient fmcsaApiRequest;
    @Inject
    UserProvider userDbHelper;
    @Inject
    NetworkUtils networkUtils;
    @Inject
    AccountHelper accountGeneral;
    @Inject
    UserPermissionChecker userUtils;
    @Inject
    DeviceUtils appUtils;
    @Inject
    AssetDbHelper assetDbHelper;
    @Inject
    DriverHistoryDao driverHistoryDbHelper;
    /**
     * Spinner adapter created in onCreate with an empty list and refilled by updateVehicleList
     * each time the vehicle set changes.
     */
    private AssetAdapter adapter;

    private static final String TAG = TransferDataDialog.class.getSimpleName();

    /**
     * Sentinel entry meaning "export every associated vehicle"; getFilteredHistory and
     * getSelectedVehicles detect it with equals, and it is shared by all instances because it is
     * static.
     */
    private static final IAsset DUMMY_ALL_VEHICLES = new Asset().setName("All Vehicles");

    /**
     * The request codes are used as target request codes for the comment dialog and, for the USB
     * case, for the USB activity, so onActivityResult can tell the five flows apart; they must
     * stay distinct.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 0;

    private static final int REQUEST_CODE_EMAIL = 1;

    private static final int REQUEST_CODE_USB = 2;

    private static final int REQUEST_CODE_USB_TRANSFER = 3;

    private static final int REQUEST_CODE_WEB_SERVICE = 4;

    /**
     * Driver daily taken at instant; supplies carrier data, the cycle limits, the period start and
     * the trailers used for the export.
     */
    private IDriverDaily daily;

    /**
     * Both ELD ids are read once in onCreate and reused for the authentication value, the submit
     * model and the email call.
     */
    private String eldRegistrationId;

    private String eldIdentifier;

    private ProgressDialogFragment progressDialog;

    /**
     * Vehicle whose records are exported; the sentinel means all of them. It is set to the first
     * list entry when the list is filled.
     */
    private IAsset selectedVehicle;

    /**
     * Kept so retrieveHistory runs at most one load at a time and so onDestroy can dispose the
     * load.
     */
    private Disposable retrieveDataSubscription;

    /**
     * Records inside the cycle window under ELD regulation; null means history has not been
     * requested by this instance yet, which onStart uses as its trigger.
     */
    private List<IDriverHos> filteredHistoryList;

    /**
     * Insertion-ordered so the first element is treated as the primary vehicle when the export is
     * built.
     */
    private Set<IAsset> associatedVehicles = new LinkedHashSet<>();

    private String[] equipments;

    private NestedExpandableListView list;

    /**
     * Start of the export window, with instant as its end; both are fixed in onCreate, so every
     * transfer from one dialog covers the same span.
     */
    private DateTime beginTime;
    private Days cycleDays;

    private FrameLayout mFrameLaoutWrapList;

    /**
     * Single "now" captured in onCreate so the daily, the window end and the file's current time
     * all agree.
     */
    private DateTime instant;

    /**
     * onSaveInstanceState always stores true here, so after a restore onStart rebuilds the list
     * from the saved vehicles before reloading history.
     */
    private boolean IS_MENU_TIMEZONE = false;

    /**
     * Restored visibility of the selected-name label; chooses between label and list in onStart
     * and whether group 0 is expanded.
     */
    private boolean IS_TV_SELECT_SHOW = false;

    /**
     * Restored text of the selected-name label, shown again in onStart when the label was visible.
     */
    private String tvSelectText = "";

    private TextView tvSelect;

    private TextView tvCacel;

    private String[] trailerArray;

    private String[] equipmentType;

    /**
     * Child labels per group: row 0 holds the vehicle names, row 1 an empty trailer row; group
     * expansion sizes the list from the expanded row's length.
     */
    private String[][] equips;

    private List<String> allEquip;

    /**
     * Holds the vehicle set read back from the saved state, so onSaveInstanceState can still save
     * it while associatedVehicles is empty.
     */
    private Set<IAsset> zcyAssociatedVehicles = new LinkedHashSet<>();

    public static TransferDataDialog newInstance() {
        return new TransferDataDialog();
    }

    @Override
    protected void inject(AppComponent dependencies) {
       // Builds the injection component with this dialog and fills the @Inject fields; they are
       // not usable before this runs.
       TransferDataDialogComponentImpl.builder().appComponent(dependencies).transferDataDialog(this).build().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AssetAdapter(getActivity(), AppResources.Layout.transfer_lesspadding_spinner_item, new ArrayList<>());

        // Fixing the time once here means beginTime, the daily and the file's current time are
        // derived from one moment.
        instant = DateTime.now();

        daily = getHosAlgorithm().getDriverDaily(instant);

        // Cycle length depends on the country the HOS algorithm reports.
        cycleDays = daily.getDriveLimits(getHosAlgorithm().getCountry()).getCycleDays();

        // Window starts at midnight cycleDays before today; e.g. with an 8-day cycle and now at
        // 14:30 on day D, beginTime is 00:00 on day D minus 8.
        beginTime = instant.withTimeAtStartOfDay().minusDays(cycleDays.getDays());

        // The registration id depends on the configured vehicle-bus device type, so it is read
        // from the current preferences rather than stored.
        VbusDeviceType deviceType = devicePrefs.getVbusConfig().getDeviceType();
        eldIdentifier = getAcctPropUtil().getEldIdentifier();
        eldRegistrationId = getAcctPropUtil().getEldRegistrationId(deviceType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // View fields looked up here are used by onStart, onSaveInstanceState and the list
        // callbacks, so the dialog must be created before those run.
        View v = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_transfer_data, null);

        Spinner spinner = v.findViewById(AppResources.ViewIds.selectVehicleSP);
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);
        list = v.findViewById(AppResources.ViewIds.dialog_list);
        tvSelect = v.findViewById(AppResources.ViewIds.select_tv);
        tvCacel = v.findViewById(AppResources.ViewIds.tv_cancel);

        mFrameLaoutWrapList = v.findViewById(AppResources.ViewIds.fl_dialog_transfer);

        v.findViewById(AppResources.ViewIds.bluetoothLL).setOnClickListener(this);
        v.findViewById(AppResources.ViewIds.usbLL).setOnClickListener(this);
        v.findViewById(AppResources.ViewIds.emailLL).setOnClickListener(this);
        v.findViewById(AppResources.ViewIds.webServiceLL).setOnClickListener(this);

        // Tapping the label swaps it for the list and sizes the list for the number of associated
        // vehicles, without counting the sentinel row.
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSelect.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                if (associatedVehicles != null) {
                    updateListHeight(associatedVehicles.size());
                }
            }
        });
        tvCacel.setOnClickListener(this);


        // Dialog is anchored to the bottom with a transparent window so only the inflated layout's
        // own background shows.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(getActivity(), AppResources.Style.AppBaseTheme_Dialog_HosRecap_transfer);

        alertDialogBuilder.setView(v);

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside dismisses the dialog without any transfer.
        alertDialog.setCanceledOnTouchOutside(true);

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return alertDialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved UI state is read back in onActivityCreated; the label's visibility is stored as a
        // boolean and its text as a string.
        outState.putBoolean("is_sort_timezone", true);
        outState.putBoolean("is_tv_select_show", tvSelect.getVisibility() == View.VISIBLE ? true : false);
        outState.putString("tv_select_text", tvSelect.getText().toString());
        // Falls back to the restored set so that a recreation before history has reloaded
        // still keeps the vehicles.
        outState.putSerializable("vehicles", associatedVehicles != null && associatedVehicles.size() > 0 ? (Serializable) associatedVehicles : (Serializable) zcyAssociatedVehicles);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored values only take effect in onStart, which runs after this; associatedVehicles
        // and the restored set then refer to the same object.
        if (savedInstanceState != null) {
            IS_MENU_TIMEZONE = savedInstanceState.getBoolean("is_sort_timezone", false);
            IS_TV_SELECT_SHOW = savedInstanceState.getBoolean("is_tv_select_show", false);
            tvSelectText = savedInstanceState.getString("tv_select_text", "");
            // The saved set comes back through Serializable, so its element type is not checked at
            // runtime.
            zcyAssociatedVehicles = (Set<IAsset>) savedInstanceState.getSerializable("vehicles");
            associatedVehicles = zcyAssociatedVehicles;
        }



        // Window background is set again here because the dialog's window exists only after
        // creation.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(AppResources.ColorIds.transparent);
    }

    // Fills the expandable list with a single "All Vehicles" group holding every vehicle
    private void populateVehicleList(final List<IAsset> vehicles) {

        // Defaults the selection to the first entry, which is the sentinel unless exactly one
        // vehicle was found.
        if (vehicles != null && vehicles.size() > 0) {
            selectedVehicle = vehicles.get(0);
        }

        // A single group; its label matches the sentinel's name.
        equipmentType = new String[]{"All Vehicles"};

        allEquip = new ArrayList<>();

        // Child labels are the names in the same order as vehicles, so a child position indexes
        // vehicles directly. Only group 0 is shown; the empty trailer row is never reached.
        for (int i = 0; i < vehicles.size(); i++) {
            allEquip.add(vehicles.get(i).getName());
        }

        trailerArray = new String[]{};

        equipments = allEquip.toArray(new String[allEquip.size()]);

        equips = new String[][]{equipments, trailerArray};

        // Adapter gets the group labels, the child label rows and the vehicle list; child
        // positions index vehicles directly because the labels were built in the same order.
        final VehicleListAdapter eListAdapter = new VehicleListAdapter(equipmentType, equips, getAppContext(), vehicles, null, null, null, null);
        list.setAdapter(eListAdapter);
        // Choosing a child sets the export vehicle, hides the list behind the label showing its
        // name, and shrinks the wrapper back to its content height.
        list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            selectedVehicle = vehicles.get(childPosition);
            tvSelect.setText(selectedVehicle.getName());
            // Visibility changes are posted to the UI thread; returning true marks the click as
            // handled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    list.setVisibility(View.GONE);
                    tvSelect.setText(selectedVehicle.getName());
                    tvSelect.setVisibility(View.VISIBLE);
                    resetListHeight();
                }
            });
            return true;
        });
        // Expanding a group sizes the wrapper from that group's child count; e.g. with three
        // vehicles plus the sentinel, four children give 44dp times five rows.
        list.setOnGroupExpandListener(groupPosition -> updateListHeight(equips[groupPosition].length));
        list.setOnGroupCollapseListener(groupPosition -> resetListHeight());

        // After a restore with the label showing, group 0 is expanded again so the list has its
        // children when it is shown.
        if (IS_MENU_TIMEZONE && IS_TV_SELECT_SHOW) {
            list.expandGroup(0);
        }


    }

    // Up to five children: one row per child plus the group row; more: a fixed, scrollable height
    private void updateListHeight(int childListCount) {
        // While the label is visible the list is hidden, so the wrapper just wraps its content.
        if (tvSelect.getVisibility() == View.VISIBLE) {
            resetListHeight();
            return;
        }
        ViewGroup.LayoutParams layoutParams = mFrameLaoutWrapList.getLayoutParams();
        // Example: two children give 44dp times three (one extra row for the group header), 132dp;
        // six or more children cap at 200dp in landscape or 300dp in portrait and the list
        // scrolls.
        int tvHeight = 0;
        if (isLandscape()) {
            if (childListCount <= 5) {
                tvHeight = DeviceUtils.dpToPx(44);
                layoutParams.height = tvHeight * (childListCount + 1);
            } else {
                layoutParams.height = DeviceUtils.dpToPx(200);
            }
        } else {
            if (childListCount <= 5) {
                tvHeight = DeviceUtils.dpToPx(44);
                layoutParams.height = tvHeight * (childListCount + 1);
            } else {
                layoutParams.height = DeviceUtils.dpToPx(300);
            }
        }
        mFrameLaoutWrapList.setLayoutParams(layoutParams);
    }

    /**
     * Sets the wrapper back to WRAP_CONTENT; called on collapse, after a pick, and when the label
     * is visible.
     */
    private void resetListHeight() {
        ViewGroup.LayoutParams layoutParams = mFrameLaoutWrapList.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mFrameLaoutWrapList.setLayoutParams(layoutParams);
    }

    private boolean isLandscape() {
        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
           return false;
        }
    }


    @Override
    public void onStart() {
        super.onStart();



        // Reuses a progress dialog already in the fragment manager under this tag, so a recreated
        // dialog does not add a second one.
        progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(AppResources.StringResources.loading_retrieving_data), false);
        }


        // Only a new instance, whose history list is still null, loads history, so later onStart
        // calls on the same instance do not reload.
        if (filteredHistoryList == null) {
            filteredHistoryList = new ArrayList<>();
            // On a first creation nothing else needs restoring; the load fills the lists when it
            // finishes.
            if (!IS_MENU_TIMEZONE) {
                retrieveHistory();
            } else {

                // On restore, shows the list or the label as it was and puts the saved label text
                // back.
                if (!IS_TV_SELECT_SHOW) {
                    tvSelect.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                } else {
                    tvSelect.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    tvSelect.setText(tvSelectText);
                }

                // Fills the lists from the restored vehicles at once; the reload that follows
                // replaces them with freshly collected ones.
                updateVehicleList();
                retrieveHistory();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a history load that has not finished, so its main-thread callback does not touch
        // views after destruction.
        if (retrieveDataSubscription != null) retrieveDataSubscription.dispose();

    }

    @Override
    public void onClick(View v) {
        // Repeated taps within the debounce window are ignored, so one tap opens one comment
        // dialog.
        if (ClickDebounce.isDebounced()) return;

        int requestCode = 0;
        int id = v.getId();
        // Cancel dismisses and then falls into the else branch below, which returns before any
        // dialog opens.
        if (id == AppResources.ViewIds.tv_cancel) {
            this.dismiss();
        }

        if (id == AppResources.ViewIds.bluetoothLL) {
            requestCode = REQUEST_CODE_BLUETOOTH;
        } else if (id == AppResources.ViewIds.emailLL) {
            requestCode = REQUEST_CODE_EMAIL;
        } else if (id == AppResources.ViewIds.usbLL) {
            // USB export needs USB host support; without it the user gets a toast and no comment
            // dialog opens.
            PackageManager packageManager = getAppContext().getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                requestCode = REQUEST_CODE_USB;
            } else {
                String text = getString(AppResources.StringResources.error_usb_not_supported);
                Toast.makeText(getAppContext(), text, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == AppResources.ViewIds.webServiceLL) {
            requestCode = REQUEST_CODE_WEB_SERVICE;
        } else {
            return;
        }

        // The chosen request code rides with the comment dialog and comes back in
        // onActivityResult.
        showCommentDialog(requestCode);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing result intent gives an empty comment; the transfer for a request code starts
        // only on RESULT_OK.
        String comment = data != null ? data.getStringExtra("EXTRA_OUTPUT_FILE_COMMENT") : "";
        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    transferViaBluetooth(comment);
                }
                break;

            case REQUEST_CODE_EMAIL:
                if (resultCode == Activity.RESULT_OK) {
                    transferCsvFile(comment);
                }
                break;

            case REQUEST_CODE_USB:
                if (resultCode == Activity.RESULT_OK) {
                    startUsbTransfer(comment);
                }
                break;

            // USB activity result: success broadcasts and closes the dialog; an invalid
            // verification file also toasts its own message before the failure broadcast; other
            // codes do nothing.
            case REQUEST_CODE_USB_TRANSFER:
                if (resultCode == Activity.RESULT_OK) {
                    showSuccess();
                    dismiss();
                } else if (resultCode == UsbDataTransferActivity.RESULT_INVALID_VERIFICATION) {
                    Toast.makeText(getAppContext(), AppResources.StringResources.data_transfer_invalid_verification_file, Toast.LENGTH_LONG).show();
                    showFailure(null);
                } else if (resultCode == UsbDataTransferActivity.RESULT_TRANSFER_ERROR) {
                    showFailure(null);
                }
                break;

            case REQUEST_CODE_WEB_SERVICE:
                if (resultCode == Activity.RESULT_OK) {
                    submitTransfer(comment);
                }
                break;

            // Unknown request codes go to the superclass and then close this dialog.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                dismiss();
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner selection overwrites selectedVehicle; the spinner holds the same list as the
        // expandable list, sentinel included.
        selectedVehicle = (IAsset) parent.getItemAtPosition(position);
    }

    private void transferViaBluetooth(final String comment) {
        // An existing network connection skips tethering and submits directly; otherwise a
        // Bluetooth tethering scan is shown and submission runs once it connects.
        if (networkUtils.isNetworkConnected()) {
            submitTransfer(comment);
        } else {
            // Connection failure only shows an info dialog; no failure broadcast is sent.
            BluetoothTetheringScanDialog btScanner = BluetoothTetheringScanDialog.Companion.newInstance();
            btScanner.setBtConnectionListener(new BluetoothTetheringScanDialog.BluetoothConnectionListener() {
                @Override
                public void onError() {
                    InfoDialog.newInstance(
                            getAppContext().getString(AppResources.StringResources.bluetooth_connection_failed_title),
                            getAppContext().getString(AppResources.StringResources.bluetooth_connection_failed_message),
                            null,
                            null
                    ).show(getFragmentManager(), null);
                }

                @Override
                public void onConnected(BluetoothDevice device, BluetoothProfile proxy) {
                    Toast.makeText(getAppContext(), "Bluetooth Connected", Toast.LENGTH_LONG).show();
                    submitTransfer(comment);
                }
            });
            btScanner.show(getFragmentManager(), "BluetoothTetheringScanDialog");
        }
    }

    private void transferCsvFile(final String comment) {
        if (networkUtils.isNetworkConnected()) {
            // Email needs the network; a new progress dialog replaces the stored one and is
            // dismissed in both result paths.
            progressDialog = ProgressDialogFragment.newInstance(null, getAppContext().getString(AppResources.StringResources.data_transfer_progress_message), false);
            progressDialog.showProgress(getFragmentManager());

            // File building, writing and emailing run on the io scheduler; the result and errors
            // are handled on the main thread.
            Observable.fromCallable(() -> {
                broadcastMonitoringStart();

                EldDataSource dataSource = buildTransferData(comment);
                EldFileWriter fileWriter = new EldFileWriter(dataSource);

                // CSV is written to the app cache directory under the writer's file name plus the
                // .csv extension.
                File outputFile = new File(getAppContext().getCacheDir(), fileWriter.fileName() + ".csv");

                FileOutputStream out = new FileOutputStream(outputFile);

                // The stream is closed even when writing fails, and the exception then reaches the
                // error handler.
                try {
                    fileWriter.writeTo(out);
                } finally {
                    out.close();
                }

                // The file is emailed through the remote client with the ELD ids and comment, then
                // deleted after a send that returns normally; a missing file gives false and a
                // failure report.
                if (outputFile.exists()) {
                    fmcsaApiRequest.emailEldFile(getUserSession().getAccount(), outputFile, eldIdentifier, eldRegistrationId, comment);

                    outputFile.delete();
                    return true;
                } else {
                    return false;
                }

            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(success -> {
                        // Progress is dismissed before the outcome is shown, for success and for
                        // failure alike.
                        progressDialog.dismissSafely();
                        if(success){
                            showSuccess();
                            dismiss();
                        }else {
                            showFailure(null);
                        }

                    }, error -> {
                        // Any exception thrown in the callable ends here: logged to file when file
                        // logging is on, then reported as a generic failure.
                        if (devicePrefs.isFileLoggingEnabled()) FileLogger.logException(error);
                        progressDialog.dismissSafely();
                        Log.e(TAG, "Unknown Error Occurred", error);
                        showFailure(null);
                    });
        } else {
            // No network: only an info dialog, with no failure broadcast.
            InfoDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_connectivity_title), getAppContext().getString(AppResources.StringResources.error_connectivity), null, null).show(getFragmentManager(), null);
        }

    }

    private void submitTransfer(final String comment) {
        if (networkUtils.isNetworkConnected()) {
            progressDialog = ProgressDialogFragment.newInstance(null, getAppContext().getString(AppResources.StringResources.data_transfer_progress_message), false);
            progressDialog.showProgress(getFragmentManager());

            // Web service submission sends only the file name and checksum the writer computes,
            // together with the comment and both ELD ids; no file is written to disk here.
            Observable.fromCallable(() -> {
                broadcastMonitoringStart();

                EldDataSource dataSource = buildTransferData(comment);
                EldFileWriter fileWriter = new EldFileWriter(dataSource);

                // The builder fields go to the remote submit call using the session's account.
                FmcsaSubmitModel model = new FmcsaSubmitModel.Builder()
                        .outputComment(comment)
                        .eldId(eldIdentifier)
                        .outputFileName(fileWriter.fileName())
                        .fileChecksum(fileWriter.checksum())
                        .registrationId(eldRegistrationId)
                        .build();

                // Optional.of rejects null, so a null response from submit would arrive at the
                // error handler below.
                return Optional.of(fmcsaApiRequest.submit(getUserSession().getAccount(), model));
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        progressDialog.dismissSafely();

                        // A present response counts as success unless its status is Error with at
                        // least one entry; an Error status with an empty list is treated as
                        // success.
                        if (response.isPresent()) {
                            FmcsaResponseModel model = response.get();
                            // Errors are shown in a list dialog over this one; the cancel button
                            // only closes that list.
                            if (model.getValidationStatus() == FmcsaResponseModel.ValidationStatus.Error && model.getErrors().size() > 0) {
                                // Show every validation error, then report the first one as the failure message
                                FmcsaErrorListAdapter adapter = new FmcsaErrorListAdapter(getActivity(), AppResources.Layout.fmcsa_error_list_row, model.getErrors());

                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                        .setTitle("Data Transfer Error")
                                        .setAdapter(adapter, null)
                                        .setNegativeButton(AppResources.StringResources.cancel, null).show();

                                // The failure message is the first entry that itself has Error
                                // status; if none has, an empty message is broadcast.
                                String error = StreamSupport.stream(model.getErrors())
                                        .filter((Predicate<FmcsaResponseModel.Error>) x -> x.getValidationStatus() == FmcsaResponseModel.ValidationStatus.Error)
                                        .filter((Predicate<FmcsaResponseModel.Error>) Objects::nonNull)
                                        .map((Function<FmcsaResponseModel.Error, String>) FmcsaResponseModel.Error::getMessage).findFirst()
                                        .orElseGet(() -> "");
                                showFailure(error);
                            } else {
                                showSuccess();
                                dismiss();
                            }
                        } else {
                            showFailure(null);
                        }
                    }, error -> {
                        if (devicePrefs.isFileLoggingEnabled()) FileLogger.logException(error);
                        progressDialog.dismissSafely();
                        Log.e(TAG, "Unknown Error Occurred", error);
                        showFailure(null);
                    });
        } else {
            InfoDialog.newInstance(
                    getAppContext().getString(AppResources.StringResources.error_connectivity_title),
                    getAppContext().getString(AppResources.StringResources.error_connectivity),
                    null,
                    null
            ).show(getFragmentManager(), null);
        }
    }

    private void startUsbTransfer(final String comment) {
        // USB export runs on the calling main thread; the file is built and written here before
        // the USB activity opens.
        broadcastMonitoringStart();

        EldDataSource dataSource = buildTransferData(comment);
        EldFileWriter fileWriter = new EldFileWriter(dataSource);
        try {
            // The CSV goes into the cache directory and is passed on as a File extra; the USB
            // activity's result comes back under REQUEST_CODE_USB_TRANSFER.
            File outputFile = new File(getAppContext().getCacheDir(), fileWriter.fileName() + ".csv");

            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                fileWriter.writeTo(out);
            } finally {
                out.close();
            }

            Intent usbTransferIntent = new Intent(getActivity(), UsbDataTransferActivity.class);
            usbTransferIntent.putExtra("GENERATED_FILE", outputFile);

            startActivityForResult(usbTransferIntent, REQUEST_CODE_USB_TRANSFER);
        } catch (FileNotFoundException e) {
            if (devicePrefs.isFileLoggingEnabled()) FileLogger.logException(e);
            Log.e(TAG, "CSV File not found", e);

            showFailure(null);
        } catch (IOException e) {
            if (devicePrefs.isFileLoggingEnabled()) FileLogger.logException(e);
            Log.e(TAG, "There was a problem writing to csv file", e);

            showFailure(null);
        }
    }

    private void retrieveHistory() {
        // Starts a load only when none is running, so repeated calls while one is in flight do
        // nothing.
        if (retrieveDataSubscription == null || retrieveDataSubscription.isDisposed()) {
            progressDialog.showProgress(getFragmentManager());

            // Runs on the computation scheduler; both history fields are replaced there and read
            // on the main thread once the subscriber runs.
            retrieveDataSubscription = Observable.fromCallable(() -> {
                // Keeps only ELD-regulated records between beginTime and instant from all of the
                // driver's records.
                filteredHistoryList = HosHistoryUtils.Companion.filterHistoryForRegulation(getHosAlgorithm().getAllDriverHos(), beginTime, instant, RegulationMode.ELD);
                associatedVehicles = collectAssociatedVehicles(filteredHistoryList);

                return true;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(retrieved -> {
                updateVehicleList();
                progressDialog.dismissSafely();
            });
        }
    }

    private void updateVehicleList() {
        // Example: zero vehicles give [All Vehicles], one gives [V1] with no sentinel, three give
        // [All Vehicles, V1, V2, V3].
        List<IAsset> vehicles = new ArrayList<>();
        if(associatedVehicles.size() != 1){
            vehicles.add(DUMMY_ALL_VEHICLES);
        }
        vehicles.addAll(associatedVehicles);

        // The expandable list is filled first, which also resets selectedVehicle to the first
        // entry; the spinner then gets the same list.
        populateVehicleList(vehicles);
        adapter.clearAssets();
        adapter.addAssets(vehicles);
        adapter.notifyDataSetChanged();
    }

    private EldDataSource buildTransferData(String comment) {

        // Gathers the driver, the records and vehicles for the current selection, then the primary
        // vehicle from the associated set.
        Long userId = getUserId();
        User currentUser = userUtils.getUser(userId);
        List<IDriverHos> filteredHistory = getFilteredHistory();
        Set<IAsset> vehicles = getSelectedVehicles();

        // The primary vehicle is the first associated asset, and only if its type is Vehicle.
        // Otherwise the id stays -1 and the name and plate stay empty. This uses the whole
        // associated set, not the vehicle the driver selected.
        Long primaryVehicleId = -1L;
        String makeName = "";
        String licensePlate = "";
        if (associatedVehicles.iterator().hasNext()) {
            IAsset tempAsset = associatedVehicles.iterator().next();
            if (tempAsset.getAssetType() == AssetType.Vehicle) {
                primaryVehicleId = tempAsset.getLocalId();
                makeName = tempAsset.getName();
                licensePlate = tempAsset.getPlate();
            }
        }

        // A signing failure leaves this null and is reported to Crashlytics; with no
        // authentication value no data source is built and null is returned.
        String authenticationValue = null;
        try {
            authenticationValue = createAuthenticationValue(eldRegistrationId, eldIdentifier, licensePlate, getUserPreferences().getCdlNumber());

        } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "Error generating authentication value", e);
        }

        Log.d("authenticationValue", cycleDays.getDays() + "");

        // Driver histories cover the selected vehicles, while the user set is built from the
        // primary vehicle's records.
        EldDataSource dataSource = null;
        if (authenticationValue != null) {
            dataSource = new EldDataSource.Builder()
                    .carrierName(daily.getCarrier())
                    .carrierUsdotNumber(daily.getCarrierUsDotNumber())
                    .vehicleMake(makeName)
                    .licensePlate(licensePlate)
                    .currentTime(instant)
                    .driverLastName(currentUser.getLastName())
                    .hosRecords(filteredHistory)
                    .driverFirstName(currentUser.getFirstName())
                    .driverUserName(currentUser.getEmail())
                    .licenseState(getUserPreferences().getCdlIssuingState())
                    .licenseNumber(getUserPreferences().getCdlNumber())
                    .timeZone(getUserPreferences().getHomeTerminalTimeZone())
                    .authenticationValue(authenticationValue)
                    .eldIdentifier(eldIdentifier)
                    .eldRegistrationId(eldRegistrationId)
                    .vehicles(vehicles)
                    .exemptDriver(getUserPreferences().getExemptDriver())
                    .outputFileComment(comment)
                    .cycleDays(cycleDays.getDays() + "")
                    .periodStartTime(daily.getStartDateTime())
                    .yardMovesEnabled(getUserPreferences().getShowYardMoves())
                    .shippingDocuments(getUserPreferences().getShipmentDocsManifest())
                    .trailerNumbers(daily.getListOfTrailersUsed())
                    .driverHistories(loadDriverHistory(vehicles))
                    .users(collectUsers(filteredHistory, currentUser, primaryVehicleId))
                    .build();

        }

        return dataSource;
    }

    /**
     * Walks the records from last to first, so the asset of the last record in the list is first
     * in the set, and a repeated asset keeps its first position.
     */
    private Set<IAsset> collectAssociatedVehicles(List<IDriverHos> historyList) {
        Set<IAsset> vehicles = new LinkedHashSet<>();
        for (int i = historyList.size() - 1; i >= 0; i--) {
            IDriverHos history = historyList.get(i);

            Long assetId = history.getVehicleAssetId();
            // Records without an asset id, or whose id has no stored asset, add nothing.
            if (assetId != null) {
                IAsset asset = assetDbHelper.findById(assetId);
                if (asset != null) {
                    vehicles.add(asset);
                }
            }
        }
        return vehicles;
    }

    /**
     * With the sentinel selected every record in the window is returned.
     */
    private List<IDriverHos> getFilteredHistory() {
        List<IDriverHos> resultHistory = filteredHistoryList;
        // Any selection other than the sentinel restricts the records to that vehicle'Optional id;
        // records without an asset id are dropped.
        if (!selectedVehicle.equals(DUMMY_ALL_VEHICLES)) {
            resultHistory = StreamSupport.stream(filteredHistoryList)
                    .filter((Predicate<IDriverHos>) hos -> hos.getVehicleAssetId() != null && (hos.getVehicleAssetId() == selectedVehicle.getLocalId()))
                    .collect(Collectors.toList());
        }
        return resultHistory;
    }

    /**
     * The sentinel exports every associated vehicle; any other selection exports just that one in
     * a one-element set.
     */
    private Set<IAsset> getSelectedVehicles() {
        Set<IAsset> vehiclesSet = associatedVehicles;
        if (!selectedVehicle.equals(DUMMY_ALL_VEHICLES)) {
            vehiclesSet = Collections.singleton(selectedVehicle);
        }
        return vehiclesSet;
    }

    /**
     * Returns an empty list when there is no current session; otherwise queries by the session
     * user's server id, the vehicles' local ids and the export window.
     */
    private List<IDriverHistory> loadDriverHistory(Set<IAsset> vehicles) {
        List<IDriverHistory> driverHistoryList = new ArrayList<>();
        IUserSession userSession = getAppState().getCurrentSession();
        if (userSession != null) {
            long driverId = userSession.getPreferences().getUserServerId();

            // The id array follows the set's iteration order, one slot per vehicle.
            Long[] assetIds = new Long[vehicles.size()];
            int count = 0;
            for (IAsset asset : vehicles) {
                assetIds[count++] = asset.getLocalId();
            }

            driverHistoryList = driverHistoryDbHelper.findByAssetsBetween(driverId, assetIds, beginTime, instant);
        }

        return driverHistoryList;
    }

    /**
     * After collection, each user whose email matches a device account has its permissions
     * replaced by that account's permissions; the user objects are changed in place.
     */
    private Set<IUser> collectUsers(List<IDriverHos> filteredHistory, IUser currentUser, Long primaryVehicleId) {
        Set<IUser> users = new LinkedHashSet<>();
        // Order in the result: the current user, then users from the primary vehicle'Optional records,
        // then the session's main driver.
        if (currentUser != null) users.add(currentUser);

        users.addAll(collectUsersForVehicle(filteredHistory, primaryVehicleId));

        IUserSession userSession = getAppState().getCurrentSession();
        if (userSession != null) {
            IUser mainDriver = (IUser) userDbHelper.findByServerId(userSession.getPreferences().getUserServerId());
            if (mainDriver != null) {
                users.add(mainDriver);
            }
        }

        for (IUser user : users) {
            Account account = accountGeneral.getAccountByName(user.getEmail());
            if (account != null) {
                user.getPermissions().clear();
                user.addPermissions(accountGeneral.getUserPermissions(account));
            }
        }

        return users;
    }

    /**
     * Only records whose asset id equals primaryVehicleId add users; with the -1 default, records
     * must carry that id to match.
     */
    private Set<IUser> collectUsersForVehicle(List<IDriverHos> filteredHistory, Long primaryVehicleId) {

        Set<IUser> users = new LinkedHashSet<>();

        // Walks the records from last to first, so users from the last record in the list come
        // first in the insertion-ordered set.
        for (int i = filteredHistory.size() - 1; i >= 0; i--) {
            IDriverHos history = filteredHistory.get(i);

            if (primaryVehicleId.equals(history.getVehicleAssetId())) {
                users.addAll(getUsersFromHistory(history));

                // Edit-request records also add the requester, built from the requester's name
                // alone, so that user carries only first and last names.
                if (history.getRecordOrigin() == RecordOrigin.EditRequest) {
                    IUser user = parseUser(history.getChangeRequestedByName());
                    if (user != null) users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * Resolves each co-driver server id to a stored user; ids with no stored user are dropped, and
     * a null id list gives an empty set.
     */
    private Set<IUser> getUsersFromHistory(IDriverHos history) {
        Set<IUser> users = new LinkedHashSet<>();

        if (history.getCoDriverUserIds() != null) {
            users = StreamSupport.stream(history.getCoDriverUserIds())
                    .map((Function<Long, User>) userId -> (User) userDbHelper.findByServerId(userId))
                    .filter((Predicate<User>) Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        return users;
    }

    /**
     * Splits at the last space: "Mary Ann Smith" gives first name "Mary Ann" and last name
     * "Smith"; a name without an inner space becomes the first name only.
     */
    private IUser parseUser(String userName) {
        if (userName == null) return null;

        IUser user = new User();

        String[] names = userName.split(" ");

        if (names.length > 1) {
            user.setLastName(userName.substring(userName.lastIndexOf(' ') + 1));
            user.setFirstName(userName.substring(0, userName.lastIndexOf(' ')));
        } else {
            user.setFirstName(userName);
        }

        return user;
    }

    /**
     * Signs the concatenation of registration id, ELD identifier, plate and CDL number; a null
     * plate or CDL number contributes an empty string.
     */
    private String createAuthenticationValue(String eldRegistrationId,
                                             String eldIdentifier,
                                             String vehicleId,
                                             String userId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        String authenticationString = eldRegistrationId + eldIdentifier + (vehicleId == null ? "" : vehicleId) + (userId == null ? "" : userId);
        PrivateKey privateKey = loadPrivateKey();

        // Signature with SHA-512 and RSA over the UTF-8 bytes, using the bundled private key.
        Signature instance = Signature.getInstance("SHA512withRSA");
        instance.initSign(privateKey);
        instance.update(authenticationString.getBytes("UTF-8"));

        // The raw signature bytes are turned into text by DeviceUtils before they go into the data
        // source.
        byte[] authenticationBytes = instance.sign();

        return DeviceUtils.encodeToString(authenticationBytes);
    }

    /**
     * Reads the PKCS#8-encoded key bytes from a raw resource and builds an RSA private key from
     * them.
     */
    private PrivateKey loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        InputStream in = null;
        try {
            in = getResources().openRawResource(AppResources.raw.private_key);
            byte[] keyBuffer = FileUtils2.readStream(in);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBuffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } finally {
            // The stream is closed in every case, including when key parsing throws.
            FileUtils2.closeQuietly(in);
        }
    }

    /**
     * Setting this fragment as target sends the comment dialog's result to onActivityResult with
     * the given request code.
     */
    private void showCommentDialog(int requestCode) {
        CommentOutputFileDialog commentOutputFileDialog = CommentOutputFileDialog.newInstance();
        commentOutputFileDialog.setTargetFragment(this, requestCode);
        commentOutputFileDialog.show(getFragmentManager(), "CommentOutputFileDialog");
    }

    /**
     * Local broadcast sent before each transfer's data is built; for email and web service it is
     * sent from the background thread.
     */
    private void broadcastMonitoringStart() {
        Intent intent = new Intent("com.solnonia.vtlib.DATA_TRANSFER_MONITORING_ACTION");
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    /**
     * Toasts a generic failure and broadcasts the failure action; the message extra may be null or
     * empty.
     */
    private void showFailure(String content) {
        Toast.makeText(getAppContext(), AppResources.StringResources.data_transfer_failure_message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent("com.solnonia.vtlib.DATA_TRANSFER_FAILURE_ACTION");
        intent.putExtra("com.solnonia.vtlib.EXTRA_FAILURE_MESSAGE", content);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    /**
     * Toasts success and broadcasts the success action; the callers then dismiss the dialog.
     */
    private void showSuccess() {
        Toast.makeText(getAppContext(), AppResources.StringResources.data_transfer_success_message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent("com.solnonia.vtlib.DATA_TRANSFER_SUCCESS_ACTION");
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

}
