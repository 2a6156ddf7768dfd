/*
 * Shows a dialog where a driver picks one vehicle and a list of trailers for the daily log of a
 * given date, then saves that choice. When the dialog is first built it counts the assets. It then
 * loads them in pages of 250 on an IO thread, shows progress, and on the main thread splits them
 * into a vehicle list and a trailer list. Those lists feed spinners when there are 250 assets or
 * fewer, and autocomplete text fields when there are more. The positive button runs driving and
 * certification checks, then validation, an optional confirmation to disconnect the vehicle bus,
 * and finally applySwitch. applySwitch writes the daily log, updates preferences and the session
 * for the current log, logs a driver event, and may offer a vehicle inspection. The fragment
 * retains its instance, so the adapters, lists, selections and load subscription outlive
 * recreation of the views.
 */
package com.solnonia.drivertraq.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.drivertraq.equipment.manage.AssetAdapter;
import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.events.EmptyEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.ReportDialogComponentImpl;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Also acts as the touch listener for both autocomplete fields, so touching one clears the error
 * background that a failed lookup set.
 */
public class SwitchEquipmentDialog extends BaseDialogFragment implements View.OnTouchListener {

    /**
     * Tag for the single log call, made when asset loading fails.
     */
    private static final String logTag = "cg";

    /**
     * Filled by inject(AppComponent). onCreateDialog already calls assetHelper, so injection must
     * have run by then.
     */
    @Inject SyncManager syncAdapter;
    @Inject DailyLogManager dailyLogSaver;
    @Inject UserPermissionChecker featureChecker;
    @Inject DeviceUtils connectionManager;
    @Inject AssetManager assetHelper;
    @Inject AssetStatusSync switchHelper;
    @Inject AppPreferences preferences;
    @Inject ContentResolver contentResolver;

    /**
     * View references are looked up again on every onCreateDialog. Because the instance is
     * retained, the data fields below keep their values while these are replaced.
     */
    private TextView loadingView;
    private AutoCompleteTextView trailerNameInput;
    private Spinner trailerNameSpinner;
    private AutoCompleteTextView vehicleNameInput;
    private Spinner vehicleNameSpinner;
    private TextView emptyView;


    /**
     * Told when the neutral (manage) button is pressed, if the target fragment or, when there is
     * no target, the activity implements it.
     */
    public interface DismissListener {
        void onDismissed(DialogFragment dialog);
    }

    /**
     * Chooses the dialog title and the positive button text. It travels through the arguments as
     * its name().
     */
    public enum ActionType {
        SWITCH(
                AppResources.StringResources.st_dialog_switch_title,
                AppResources.StringResources.st_dialog_switch_button),
        SELECT(
                AppResources.StringResources.st_dialog_select_title,
                AppResources.StringResources.st_dialog_select_button);

        private int titleRes;
        private int buttonRes;

        ActionType(int titleRes, int buttonRes) {
            this.titleRes = titleRes;
            this.buttonRes = buttonRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getButtonRes() {
            return buttonRes;
        }
    }

    /**
     * Argument keys. The edit date is stored as LocalDate.toString() and parsed back with
     * LocalDate.parse.
     */
    private static final String ARG_ACTION_TYPE = "ARG_ACTION_TYPE";
    private static final String ARG_MSG = "ARG_MSG";
    private static final String ARG_EDIT_DATE = "ARG_EDIT_DATE";
    private static final String ARG_PROMPT_INSPECT_VEHICLE = "ARG_PROMPT_INSPECT_VEHICLE";
    private static final String ARG_SHOW_MANAGE_BUTTON = "ARG_SHOW_MANAGE_BUTTON";

    /**
     * Same as the full factory, with no message, so the message view stays hidden.
     */
    public static SwitchEquipmentDialog newInstance(
            boolean showManageBtn,
            LocalDate editDate,
            boolean promptInspectVehicle,
            ActionType actionType) {
        return newInstance(showManageBtn, editDate, promptInspectVehicle, actionType, null);
    }

    /**
     * A null actionType is stored as SWITCH. A null editDate is stored as a null string, and
     * Bundle.getString then returns the default in onCreateDialog, which is the log date for now.
     */
    public static SwitchEquipmentDialog newInstance(boolean showManageBtn,
                                             LocalDate editDate,
                                             boolean promptInspectVehicle,
                                             ActionType actionType,
                                             String msg) {

        SwitchEquipmentDialog dialog = new SwitchEquipmentDialog();

        Bundle args = new Bundle();
        args.putString(ARG_ACTION_TYPE, actionType != null ? actionType.name() : ActionType.SWITCH.name());
        args.putString(ARG_EDIT_DATE, editDate != null ? editDate.toString() : null);
        args.putString(ARG_MSG, msg);
        args.putBoolean(ARG_PROMPT_INSPECT_VEHICLE, promptInspectVehicle);
        args.putBoolean(ARG_SHOW_MANAGE_BUTTON, showManageBtn);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The log date being edited, and the daily log loaded for it in onCreateDialog.
     */
    private LocalDate editDate;
    private IDriverDaily driverDaily;
    /**
     * Asset count taken once in onCreateDialog. It picks the input mode, stops the paged load, and
     * is the total shown in the progress text.
     */
    private int assetCount;
    /**
     * Backing lists of the two AssetAdapters. They are filled in place on each load, because the
     * adapters hold these exact list objects.
     */
    private List<IAsset> trailers;
    private List<IAsset> vehicles;
    /**
     * selectedTrailer is the candidate for the add button, not yet part of the list.
     * selectedVehicle is what the save applies.
     */
    private IAsset selectedTrailer;
    private IAsset selectedVehicle;
    private AssetAdapter trailerSpinnerAdapter;
    private AssetAdapter vehicleSpinnerAdapter;
    private TrailerAdapter trailerAdapter;
    /**
     * The trailers that will be attached. TrailerAdapter shows this same list object, and
     * applySwitch saves it.
     */
    private List<IAsset> selectedTrailers = new ArrayList<>();

    /**
     * true means spinners, false means autocomplete text fields. Set once per onCreateDialog from
     * assetCount.
     */
    private boolean useSpinnerInput = true;
    /**
     * Non-null once a load has started. It tells onCreateDialog to skip reloading and stops
     * loadAssets from overlapping.
     */
    private io.reactivex.disposables.Disposable loadSubscription;

    /**
     * Handed to the success InfoDialog in showSuccessMessage.
     */
    private InfoDialog.InfoDialogListener successListener;

    @Override
    protected void inject(AppComponent appComponent) {
        ReportDialogComponentImpl.builder().appComponent(appComponent).switchEquipmentDialog(this).build().inject(this);
    }


    @SuppressLint("InflateParams")
    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(AppResources.Layout.dialog_switch_equipment, null);

        // Keeps this fragment object across activity recreation. That is why the adapters below
        // are created only when null, and why a running or finished load is not restarted.
        setRetainInstance(true);

        String actionTypeName = getArguments().getString(ARG_ACTION_TYPE);
        // Bundle.getString returns the default when the key is missing or holds null, so an absent
        // edit date becomes the log date for now.
        String editDateStr = getArguments().getString(ARG_EDIT_DATE, getHosAlgorithm().getLogDate(
                DateTime.now()).toString());
        String message = getArguments().getString(ARG_MSG, null);
        boolean showManageButton = getArguments().getBoolean(ARG_SHOW_MANAGE_BUTTON);

        // An unknown or missing name falls back to SWITCH, which is passed as the default.
        ActionType actionType = EnumParser.enumValueOrDefault(ActionType.class, actionTypeName, ActionType.SWITCH);

        // An empty string also falls back to today's log date. Otherwise the stored ISO form is
        // parsed.
        editDate = TextUtils.isEmpty(editDateStr) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(editDateStr);

        driverDaily = getHosAlgorithm().getDailyForDate(editDate);
        assetCount = assetHelper.countAssets(getUserSession().getSetIds());
        // Spinners are used for up to 250 assets. For example, 250 assets gives spinners and 251
        // gives text fields with suggestions.
        useSpinnerInput = assetCount <= 250;

        loadingView = (TextView) rootView.findViewById(AppResources.ViewIds.switchTruckLoading);
        TextView messageText = (TextView) rootView.findViewById(AppResources.ViewIds.msg);
        trailerNameInput = (AutoCompleteTextView) rootView.findViewById(AppResources.ViewIds.trailerNameACT);
        // Only one control of each pair is visible, matching the chosen mode.
        trailerNameInput.setVisibility(useSpinnerInput ? View.GONE : View.VISIBLE);
        trailerNameSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.trailerNameSpinner);
        trailerNameSpinner.setVisibility(useSpinnerInput ? View.VISIBLE : View.GONE);
        vehicleNameInput = (AutoCompleteTextView) rootView.findViewById(AppResources.ViewIds.vehicleNameACT);
        vehicleNameInput.setVisibility(useSpinnerInput ? View.GONE : View.VISIBLE);
        vehicleNameSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.vehicleNameSpinner);
        vehicleNameSpinner.setVisibility(useSpinnerInput ? View.VISIBLE : View.GONE);


        // Wraps selectedTrailers directly, so changing that list and then calling
        // notifyDataSetChanged updates the rows.
        trailerAdapter = new TrailerAdapter(getActivity(), selectedTrailers);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        ListView trailerList = (ListView) rootView.findViewById(AppResources.ViewIds.trailerList);
        trailerList.setAdapter(trailerAdapter);

        Button addButton = (Button) rootView.findViewById(AppResources.ViewIds.addTrailerButton);
        // In spinner mode selectedTrailer was already set by the spinner listener. In text mode it
        // is looked up again below on each click.
        addButton.setOnClickListener(v -> {

            // In text mode the typed name must equal a loaded trailer's name exactly, case
            // included. Before loading finishes the list is empty, so nothing matches.
            if (!useSpinnerInput) {
                selectedTrailer = null;
                for (IAsset asset : trailers) {
                    if (asset.getName().equals(trailerNameInput.getText().toString())) {
                        selectedTrailer = asset;
                        break;
                    }
                }
            }

            if (selectedTrailer == null) {
                // Marks the field red. onTouch resets it on the next touch.
                trailerNameInput.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);

                ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_equipment_name_not_found)).show(getActivity().getFragmentManager(), "ErrorSelectVehicle");
                return;
            }

            // The default asset (name compared ignoring case) and trailers already in the list are
            // skipped without any message.
            if (selectedTrailer.getName().equalsIgnoreCase(AssetManager.defaultAsset.getName()) || selectedTrailers.contains(selectedTrailer)) {
                return;
            }
            selectedTrailers.add(selectedTrailer);
            trailerAdapter.notifyDataSetChanged();
            updateEmptyView();
        });

        // Created only once per retained instance. A recreated dialog reuses the same adapters and
        // their already loaded lists.
        if (this.trailerSpinnerAdapter == null) {
            trailers = new ArrayList<>();
            this.trailerSpinnerAdapter = new AssetAdapter(getActivity(), AppResources.Layout.switchtruck_spinner_item, trailers);
            this.trailerSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        if (this.vehicleSpinnerAdapter == null) {
            vehicles = new ArrayList<>();
            this.vehicleSpinnerAdapter = new AssetAdapter(getActivity(), AppResources.Layout.switchtruck_spinner_item, vehicles);
            this.vehicleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }


        // The positive button gets a null listener here and its real click handler in onStart.
        // This replaces the default handling, which would close the dialog on any click, so an
        // error can leave it open.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(actionType.getTitleRes()).setView(rootView).setPositiveButton(actionType.getButtonRes(), null);

        // The manage button appears only if the caller asked for it and the user is a fleet or
        // asset admin, has the preference turned on, and the account allows drivers to manage
        // equipment.
        if (showManageButton && featureChecker.isFleetOrAssetAdmin(getUserId())
                && getUserPreferences().getShowManageEquipment() && getAcctPropUtil().isDriverManageEquipmentAllowed()) {

            builder.setNeutralButton(AppResources.StringResources.st_dialog_manage_button, null);
        }

        if (isCancelable()) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        if (message != null) {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }

        // Keeps a vehicle picked before recreation. Otherwise it starts from the vehicle of the
        // daily log.
        selectedVehicle = selectedVehicle != null ? selectedVehicle : assetHelper.getDailyVehicle(driverDaily);

        // Both spinners share one listener, which tells them apart by view id.
        if (useSpinnerInput) {
            this.trailerNameSpinner.setAdapter(this.trailerSpinnerAdapter);
            this.trailerNameSpinner.setOnItemSelectedListener(this.itemSelectedListener);

            this.vehicleNameSpinner.setAdapter(this.vehicleSpinnerAdapter);
            this.vehicleNameSpinner.setOnItemSelectedListener(this.itemSelectedListener);

        } else {
            // Suggestions start after the first typed character. The fields are then refilled with
            // any retained selections.
            this.trailerNameInput.setAdapter(this.trailerSpinnerAdapter);
            this.trailerNameInput.setThreshold(1);
            this.trailerNameInput.setOnTouchListener(this);

            this.vehicleNameInput.setAdapter(this.vehicleSpinnerAdapter);
            this.vehicleNameInput.setThreshold(1);
            this.vehicleNameInput.setOnTouchListener(this);
            fillSelectedNames();
        }

        // The first creation starts loading. Later creations of a retained instance only restore
        // the spinner positions over the lists already loaded.
        if (loadSubscription == null) {
            loadAssets();
        } else if (useSpinnerInput) {
            // The new spinners start at the first item, so the kept selections are restored.
            vehicleNameSpinner.setSelection(Math.max(vehicles.indexOf(selectedVehicle), 0));
            trailerNameSpinner.setSelection(Math.max(trailers.indexOf(selectedTrailer), 0));
        }

        android.support.v7.app.AlertDialog dialog = builder.create();

        // Clears the window background so the layout's own background is what shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    /**
     * The dialog's buttons exist only once it is shown, so the click handlers are attached here
     * instead of in the builder.
     */
    @Override
    public void onStart() {
        super.onStart();
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
        if (dialog != null) {
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {

                // Repeated taps that ClickDebounce reports as debounced are ignored, so one tap
                // cannot save twice.
                if(ClickDebounce.isDebounced()){
                    return;
                }

                // Equipment cannot be switched while driving. The dialog stays open with an error.
                if (isDriving()) {
                    ErrorDialog.newInstance(getAppContext().getString((AppResources.StringResources.st_dialog_currently_driving_msg))).show(getActivity().getFragmentManager(), "MessageDialog");
                    return;
                }

                // A certified log first has to be uncertified. This click only opens that dialog
                // and does not switch anything.
                if (driverDaily.isCertified()) {
                    UncertifyLogDialog.newInstance(editDate).show(getActivity().getFragmentManager(), "ConfirmUncertifyDialog");

                } else if (useSpinnerInput) {

                    validateVehicleSelection();

                } else {

                    selectFromTextInput();
                }

            });

            // The manage action is reported to the target fragment or the activity. A target that
            // is not a DismissListener gets onActivityResult with BUTTON_NEUTRAL as the result
            // code and no data. Then the dialog closes.
            neutralButton.setOnClickListener(view -> {
                if (getTargetFragment() == null) {
                    if (getActivity() instanceof DismissListener) {
                        ((DismissListener) getActivity()).onDismissed(this);
                    }

                } else if (getTargetFragment() instanceof DismissListener) {
                    ((DismissListener) getTargetFragment()).onDismissed(this);

                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_NEUTRAL, null);
                }
                dismiss();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Watches the asset URI only while resumed, without descendants, so asset changes reload
        // the lists.
        contentResolver.registerContentObserver(VtContract.Asset2.CONTENT_URI, false, equipmentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in onPause, matching the registration in onResume.
        contentResolver.unregisterContentObserver(equipmentObserver);
    }

    // Clear the dismiss message so a retained dialog is not dismissed when its view is destroyed.
    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed as its view
        // is torn down during recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With a retained instance this runs only on real destruction, so a load survives rotation
        // and is cancelled here.
        super.onDestroy();
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
    }

    /**
     * The Handler takes the Looper of the thread that creates the fragment, and onChange is posted
     * there. loadAssets ignores a call while a load is still running.
     */
    private ContentObserver equipmentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            if (VtContract.Asset2.CONTENT_URI.equals(uri)) {
                loadAssets();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback carries no URI. It is forwarded as the asset URI, so it reloads
            // too.
            this.onChange(selfChange, VtContract.Asset2.CONTENT_URI);
        }
    };

    /**
     * Both branches cast to the concrete Asset class, so the adapters must hold Asset objects.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (parent.getId() == vehicleNameSpinner.getId()) {
                selectedVehicle = (Asset) parent.getItemAtPosition(position);
            } else if (parent.getId() == trailerNameSpinner.getId()) {
                selectedTrailer = (Asset) parent.getItemAtPosition(position);
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }

    };

    /**
     * Returning false lets the field still handle the touch normally, such as focusing and showing
     * the keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.setBackgroundResource(AppResources.DrawableIds.edit_text_style);
        return false;
    }

    /**
     * Reads assets on an IO thread, reports progress on the main thread, and on completion fills
     * the vehicle, trailer and attached-trailer lists.
     */
    private void loadAssets() {
        // A new load starts only when there is no earlier subscription, or when its isDisposed() reports
        // true. Otherwise the call is ignored, so a burst of content changes does not start
        // overlapping loads.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            return;
        }

        // Hides the empty-list text while the loading text is shown.
        showLoading();

        // These locals shadow the fields. They are filled on the IO thread and copied into the
        // fields only in the completion callback on the main thread, which is where the adapters'
        // lists change.
        final List<IAsset> selectedTrailers = new ArrayList<>();
        final List<IAsset> allAssets = new ArrayList<>();

        this.loadSubscription = io.reactivex.Observable.create(emitter -> {

            // Loads the assets in pages of 250, reporting the loaded count before each page.
            int offset;
            // The loop stops once allAssets holds at least the assetCount counted when the dialog
            // was created, or when a page adds nothing. A final offset is emitted after the last page, so the progress text
            // ends at the full count. With 600 assets, the offsets are 0, 250, 500 and 600. With 0
            // assets, only 0 is emitted and no page is read.
            for (offset = 0; ; offset = allAssets.size()) {
                emitter.onNext(Integer.valueOf(offset));
                if (allAssets.size() >= assetCount) {
                    break;
                }

                // addAll returns false for an empty page. That ends the loop even if fewer than
                // assetCount assets exist, for example after assets are deleted.
                if (!allAssets.addAll(assetHelper.findAssets(250, offset, getUserSession().getSetIds()))) {
                    break;
                }
            }
            // The log's attached trailers are looked up by name, after all pages are read.
            selectedTrailers.addAll(assetHelper.findAssetsByNames(driverDaily.getAttachedTrailerNames()));
            emitter.onComplete();

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(added -> {
            showLoadingProgress((Integer) added);
        }, error -> {
            // A failed load is only logged. The lists keep their earlier contents.
            Log.e(logTag, "Unknown Error Occurred", error);

        }, () -> {

            // The loading text is hidden before the activity check, so it is hidden even when no
            // list is updated.
            hideLoading();

            // Without an activity the views are not updated and the loaded data is dropped.
            if (getActivity() == null) {
                return;
            }

            vehicles.clear();
            trailers.clear();

            // The default asset is always the first trailer, so trailer position 0 is it. Assets
            // of types other than Trailer and Vehicle are left out of both lists.
            trailers.add(AssetManager.defaultAsset);
            for(IAsset asset: allAssets){
                switch (asset.getAssetType()){
                    case Trailer:
                        trailers.add(asset);
                        break;

                    case Vehicle:
                        vehicles.add(asset);
                        break;
                }
            }

            trailerSpinnerAdapter.notifyDataSetChanged();
            vehicleSpinnerAdapter.notifyDataSetChanged();

            // Each completed load, including one started by the observer, resets the attached list
            // to the trailers saved on the log.
            this.selectedTrailers.clear();
            this.selectedTrailers.addAll(selectedTrailers);
            trailerAdapter.notifyDataSetChanged();
            updateEmptyView();

            // Spinners get their vehicle position restored. Text fields refresh their suggestion
            // filters over the new lists.
            if (useSpinnerInput) {
                selectCurrentVehicle();
            } else {
                trailerSpinnerAdapter.refreshFilter();
                vehicleSpinnerAdapter.refreshFilter();
            }
        });
    }

    /**
     * The loading text takes the place of the empty-list text until the load completes.
     */
    private void showLoading() {
        emptyView.setVisibility(View.GONE);

        loadingView.setText(getAppContext().getString(AppResources.StringResources.loading_vehicle_list_ellipsis));
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Appends counts to the loading text. For example, count 250 and assetCount 600 add "
     * [250/600]".
     */
    private void showLoadingProgress(int count) {
        String format = getAppContext().getString(AppResources.StringResources.loading_vehicle_list_ellipsis) + " [%1$d/%2$d]";
        String text = String.format(format, count, assetCount);

        loadingView.setText(text);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The "empty" text shows only while no trailer is attached.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(selectedTrailers.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Driving is reported if the previous HOS event is Driving, or if the app state reports it.
     */
    private boolean isDriving() {

        if (getHosContainer().getAlgorithm().getPreviousDriverHos().getEventType() == EventType.Driving) {
            return true;
        }

        return getAppState().isDriving();
    }

    /**
     * Saves the selection to the daily log, compares it with what the log held before, and records
     * the change.
     */
    private void applySwitch() {

        // The current vehicle and trailers are read before the log is changed, so they describe
        // the state before this switch.
        IAsset currentVehicle = assetHelper.getDailyVehicle(driverDaily);
        List<IAsset> currentTrailers = assetHelper.getDailyAssets(driverDaily);

        // The text of the driver event logged below, not an error. For example, "Switched vehicle
        // T1 to vehicle T2".
        StringBuilder errorMsg = new StringBuilder("Switched ");
        // selectedVehicle is non-null here because both confirm paths check it first. This uses
        // equals, while confirmSwitch compares localId values.
        boolean vehicleChanged = !selectedVehicle.equals(currentVehicle);
        boolean trailersChanged = false;

        if (vehicleChanged) {
            // Adds the new vehicle name to the log's history of vehicles used. With no current
            // vehicle, the message reads "vehicle  to vehicle" plus the new name.
            driverDaily.setListOfVehiclesUsed(AssetChangeFormatter.appendName(driverDaily.getListOfVehiclesUsed(), selectedVehicle.getName()));
            errorMsg.append("vehicle ").append(currentVehicle == null ? "" : currentVehicle.getName())
                    .append(" to vehicle ").append(selectedVehicle.getName());
        }

        // Lists are compared by order, so [A, B] against [B, A] counts as changed, while [A]
        // against [A] does not.
        if (!selectedTrailers.equals(currentTrailers) || !currentTrailers.containsAll(this.selectedTrailers)) {
            trailersChanged = true;

            for (IAsset trailer : selectedTrailers) {
                // Every selected trailer is appended to the used-trailers history, not only the
                // ones that are new.
                driverDaily.setListOfTrailersUsed(AssetChangeFormatter.appendName(driverDaily.getListOfTrailersUsed(), trailer.getName()));
            }


            // Trailer names are joined with ", ", and the separator before "trailer" appears only
            // if the vehicle part was written.
            errorMsg.append(vehicleChanged ? ", " : "").append("trailer ")
                    .append(StreamSupport.stream(currentTrailers).map((Function<IAsset, String>) IAsset::getName).collect(Collectors.joining(", "))).append(" to trailer ")
                    .append(StreamSupport.stream(selectedTrailers).map((Function<IAsset, String>) IAsset::getName).collect(Collectors.joining(", ")));
        }

        // Built from selectedTrailers whatever changed. An empty selection stores empty id and
        // name lists.
        List<Long> assetIds = new ArrayList<>();
        List<String> assetNames = new ArrayList<>();
        // Trailer ids are taken from getLocalId, the same value used as the vehicle id below.
        for (IAsset trailer : selectedTrailers) {
            assetIds.add(trailer.getLocalId());
            assetNames.add(trailer.getName());
        }


        // Only today's log also updates the saved vehicle and trailer ids, the session assets, the
        // app's current asset and a preference sync. A past log only has the daily log itself
        // changed.
        if (driverDaily.isCurrentLog()) {
            getUserPreferences().setVehicleAssetId(selectedVehicle.getLocalId());
            getUserPreferences().setAttachedTrailerAssetIds(assetIds);

            driverDaily.setUseGpsOdometer(selectedVehicle.isUseGpsOdometer());

            assetHelper.updateSessionAssets(getUserSession());

            getAppState().updateCurrentAsset();

            syncAdapter.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        }

        // The attached trailer names are written for any log date, then the log is saved and
        // synced.
        driverDaily.setAttachedTrailerNames(assetNames);

        dailyLogSaver.saveDailyAndSync(getUserSession(), driverDaily);

        if (vehicleChanged) {

            // A vehicle change posts a sticky VbusDataHolder with new VbusData and syncs the asset
            // status for the new vehicle's local id.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));

            switchHelper.syncAssetStatus(getUserSession().getAccount(), selectedVehicle.getLocalId());
        }

        // With no change only a toast is shown. The dialog still closes below.
        if (!vehicleChanged && !trailersChanged) {
            Toast.makeText(getAppContext(), getAppContext().getString(AppResources.StringResources.no_changes), Toast.LENGTH_LONG).show();

        } else {

            // For today's log an inspection may be offered. For a past log, the message gets the
            // log date in "MMM dd, yyyy" form.
            if (driverDaily.isCurrentLog()) {
                promptInspectVehicle();

            } else {
                errorMsg.append(" for ").append(driverDaily.getLogDate().toString("MMM dd, yyyy"))
                        .append(" log");
            }

            // Uses the current sticky VbusData. After a vehicle change this is the new object
            // posted above.
            VbusData vbusData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

            org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyEvent());

            new DriverEvent(getUserSession(), vbusData, errorMsg.toString(), DateTime.now()).logDriverEvent();

            Toast.makeText(getAppContext(), getAppContext().getString(AppResources.StringResources.changes_saved), Toast.LENGTH_LONG).show();
        }

        // Closes on every path, including when nothing changed.
        dismiss();
    }

    /**
     * Stores the DVIR defaults first, then either asks about an inspection or shows the success
     * message.
     */
    private void promptInspectVehicle() {

        saveDvirPreferences();

        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onPositiveClick(DialogFragment dialog) {

                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, since that
                // context is not an activity.
                Intent intent = new Intent(getAppContext(), SelectDvirFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {
            }
        };

        // The inspection prompt needs an attached activity, DVIR turned on for the account, and
        // the caller's prompt argument. Otherwise the success message is shown.
        if (getActivity() != null && getAcctPropUtil().isDvirShown() && getArguments().getBoolean(ARG_PROMPT_INSPECT_VEHICLE)) {

            String message = getAppContext().getString(AppResources.StringResources.confirm_dvir_after_equipment_switched);
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getAppContext().getString(
                    AppResources.StringResources.do_switch_equipment), message, getAppContext().getString
                    (AppResources.StringResources.yes), getAppContext().getString(AppResources.StringResources.no), null);
            confirmDialog.setListener(listener);
            confirmDialog.show(getActivity().getFragmentManager(), "ConfirmInspectVehicle");

        } else {

            showSuccessMessage();
        }
    }

    /**
     * Without an activity only a short toast can be shown. Otherwise an InfoDialog is shown with
     * successListener.
     */
    private void showSuccessMessage() {

        if (getActivity() == null) {
            Toast.makeText(getAppContext(), "Switch equipment successful.", Toast.LENGTH_SHORT).show();
            return;
        }

        InfoDialog dialog = InfoDialog.newInstance(getAppContext().getString(AppResources.StringResources.do_switch_equipment), "Switch equipment successful.", getAppContext().getString
                (android.R.string.yes), null);

        dialog.setListener(successListener);
        dialog.show(getActivity().getFragmentManager(), "SwitchSuccessfulMessage");
    }

    /**
     * Presets the next DVIR as a pre-trip inspection by the driver with no forms selected. The
     * empty map is stored as the JSON "{}".
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private void saveDvirPreferences() {

        SharedPreferences prefs = getAppContext().getSharedPreferences("com.solnonia.drivetraq.dvir.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_PREFS_LAST_INSPECTION_TYPE", InspectionType.PRE_TRIP.name());
        editor.putString("KEY_PREFS_LAST_INSPECTOR_TYPE", InspectorType.DRIVER.name());
        editor.putString("KEY_PREFS_LAST_SELECTED_DVIR_FORMS", new Gson().toJson(new HashMap<String, Integer>()));

        editor.apply();
    }

    /**
     * Used in text mode to put retained selections back into the new fields. A missing selection
     * leaves the field empty.
     */
    private void fillSelectedNames() {
        trailerNameInput.setText(selectedTrailer == null ? "" : selectedTrailer.getName());
        vehicleNameInput.setText(selectedVehicle == null ? "" : selectedVehicle.getName());
    }

    /**
     * Position 0 is used when no vehicle is selected. The shared listener then stores the item at
     * the chosen position in selectedVehicle.
     */
    private void selectCurrentVehicle() {
        int newPosition = 0;
        if (selectedVehicle != null) {
            newPosition = vehicles.indexOf(selectedVehicle);
        }

        vehicleNameSpinner.setSelection(newPosition, true);
    }

    /**
     * Spinner mode only needs a vehicle. The trailers come from the list built with the add
     * button.
     */
    private void validateVehicleSelection() {
        if (selectedVehicle == null) {
            ErrorDialog.newInstance(this.getAppContext().getString(AppResources.StringResources.error_required_vehicle)).show(getActivity().getFragmentManager(), "ErrorSelectVehicle");
        } else {
            confirmSwitch();
        }
    }

    /**
     * Looks up the typed vehicle and trailer through assetHelper by name and type, after trimming,
     * instead of searching the loaded lists as the add button does.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private void selectFromTextInput() {
        String enteredVehicle = vehicleNameInput.getText().toString().trim();
        String enteredTrailer = trailerNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(enteredVehicle)) {
            vehicleNameInput.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_required_vehicle_name)).show(getActivity().getFragmentManager(), "ErrorSelectVehicle");
            return;
        }

        selectedVehicle = assetHelper.getAssetByNameAndType(enteredVehicle, AssetType.Vehicle);
        if (selectedVehicle == null) {
            vehicleNameInput.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_equipment_name_not_found)).show(getActivity().getFragmentManager(), "ErrorSelectVehicle");
            return;
        }

        if (!TextUtils.isEmpty(enteredTrailer)) {
            selectedTrailer = assetHelper.getAssetByNameAndType(enteredTrailer, AssetType.Trailer);
            // The typed trailer must exist as a Trailer asset. The default asset's name, typed in
            // any case, is also accepted, and an empty field means the default asset.
            if (selectedTrailer == null && enteredTrailer.equalsIgnoreCase(AssetManager.defaultAsset.getName())) {
                selectedTrailer = AssetManager.defaultAsset;
            }

        } else {
            selectedTrailer = AssetManager.defaultAsset;
        }

        if (selectedTrailer == null) {
            trailerNameInput.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_equipment_name_not_found)).show(getActivity().getFragmentManager(), "ErrorSelectVehicle");
            return;
        }

        confirmSwitch();
    }

    /**
     * Compares local ids, so two different objects for the same asset do not count as a vehicle
     * change here.
     */
    private void confirmSwitch() {

        IAsset currentVehicle = assetHelper.getDailyVehicle(driverDaily);

        // Asking about disconnecting applies only when the vehicle bus connection is enabled, a
        // current vehicle exists, and its localId differs from the new one. Otherwise the switch
        // is applied directly.
        if (preferences.isVbusConnectionEnabled() && currentVehicle != null && currentVehicle.getLocalId() != selectedVehicle.getLocalId()) {

            showDisconnectConfirm();

        } else {

            applySwitch();
        }
    }

    /**
     * On yes the vehicle bus is disconnected before the switch is applied. On no nothing happens
     * and the dialog stays open.
     */
    private void showDisconnectConfirm() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(
                "Disconnect",
                getAppContext().getString(AppResources.StringResources.confirm_disconnect_previous_vehicle),
                getAppContext().getString(AppResources.StringResources.yes),
                getAppContext().getString(AppResources.StringResources.no),
                null);

        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onPositiveClick(DialogFragment dialog) {
                connectionManager.disconnectVbus(true, getUserSession());
                applySwitch();
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {
            }
        });

        dialog.show(getActivity().getFragmentManager(), "ConfirmInspectVehicle");
    }

    /**
     * Shows selectedTrailers, one row per attached trailer, each with a button to remove it.
     */
    private class TrailerAdapter extends GenericArrayAdapter<IAsset> {

        private final LayoutInflater inflater;

        TrailerAdapter(Context context, List<IAsset> items) {
            super(context, AppResources.Layout.dialog_switch_equipment_trailer_row, items);
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            TrailerViewHolder viewHolder;

            // A new row is inflated only when none can be reused. Reused rows bring their holder
            // through the view tag.
            if (convertView == null) {

                rowView = this.inflater.inflate(AppResources.Layout.dialog_switch_equipment_trailer_row, parent, false);
                viewHolder = new TrailerViewHolder(rowView);
                rowView.setTag(viewHolder);

            } else {

                viewHolder = (TrailerViewHolder) rowView.getTag();
            }

            final IAsset trailer = getItem(position);

            viewHolder.nameText.setText(trailer.getName());

            // The handler is set again on each bind, so it removes the position this row shows
            // now, from the same list the adapter displays.
            viewHolder.deleteButton.setOnClickListener(v -> {
                selectedTrailers.remove(position);
                TrailerAdapter.this.notifyDataSetChanged();
                updateEmptyView();
            });

            // Rows alternate backgrounds: even positions use the even drawable and odd positions
            // the odd one.
            rowView.setBackgroundResource(position % 2 == 0 ? AppResources.DrawableIds.list_view_even_row : AppResources.DrawableIds.list_view_odd_row);
            return rowView;
        }

        /**
         * Holds the name and delete views of a row, so they are looked up once per inflated row.
         */
        private class TrailerViewHolder {
            TextView nameText;
            Button deleteButton;

            public TrailerViewHolder(View target) {
                nameText = (TextView) target.findViewById(AppResources.ViewIds.trailerName);
                deleteButton = (Button) target.findViewById(AppResources.ViewIds.deleteTrailerButton);
            }
        }
    }
}
