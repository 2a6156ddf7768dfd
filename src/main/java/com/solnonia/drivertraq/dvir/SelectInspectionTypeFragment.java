/*
 * Lets a driver pick an inspection type, an inspector type and one DVIR form per asset on a day's
 * log, start the inspections, and act on the DVIRs already recorded for that day. The daily log is
 * resolved in onAttach. onCreateView loads saved choices, starts an async form load and builds the
 * three lists, and onResume loads the day's DVIRs and registers one observer that reloads by
 * changed URI. onPause unregisters it and persists the choices. lastSelectedForms, which maps
 * asset localId to form localId, is passed to the asset adapter and updated by its callbacks.
 * Starting a DVIR runs startInspection, then buildInspections, then confirmOnDuty or openDvir,
 * then PerformDvirActivity.
 */
package com.solnonia.drivertraq.dvir;

import android.app.Activity;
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
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.dialogs.FormSelectionDialog;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog;
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.driverevents.OnDutyEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.form.pdf.DvirPdfFragment;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.ServiceComponentImpl;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.views.HListView;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class SelectInspectionTypeFragment extends BaseListFragment implements View.OnClickListener, DvirPdfFragment.PdfListener {

    /**
     * Preference file and keys that persist the two selected type names and the asset-to-form map
     * as JSON across sessions.
     */
    private static final String PREFS_FILE = "com.solnonia.drivetraq.dvir.pref";
    private static final String KEY_PREFS_LAST_INSPECTION_TYPE = "KEY_PREFS_LAST_INSPECTION_TYPE";
    private static final String KEY_PREFS_LAST_INSPECTOR_TYPE = "KEY_PREFS_LAST_INSPECTOR_TYPE";
    private static final String KEY_PREFS_LAST_SELECTED_DVIR_FORMS = "KEY_PREFS_LAST_SELECTED_DVIR_FORMS";
    /**
     * When true and the host is SelectDvirFormActivity, a RESULT_OK from PerformDvirActivity
     * finishes the host.
     */
    private static final String ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED =
            "ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED";
    /**
     * Read once per attach from the system setting and used only for the inspection date header;
     * DVIR rows re-read it from their own context.
     */
    private boolean is24HourFormat;
    
    private static final String INSPECT = "Inspect";
    private static final String UNCERTIFY_DIALOG = "ConfirmUncertifyDialog";
    private static final String ARGS_DVIR_TO_DELETE = "ARGS_DVIR_TO_DELETE";
    private static final String ARG_EDIT_DATE = "ARG_EDIT_DATE";
    /**
     * Request code for PerformDvirActivity; onActivityResult uses it to decide whether to finish
     * the host.
     */
    private static final int ACTIVITY_REQUEST_PERFORM_DVIR = 2;
    /**
     * Result code from SwitchEquipmentDialog that makes onActivityResult open EquipmentActivity
     * instead.
     */
    private static final int ACTIVITY_RESULT_ERROR = -3;
    /**
     * Target request code given to the delete ConfirmDialog, so its result lands in the
     * ACTIVITY_REQUEST_DELETE branch.
     */
    private static final int ACTIVITY_REQUEST_DELETE = 1;
    private static final int ACTIVITY_REQUEST_SWITCH = 3;
    /**
     * Bundle key for lastSpinnerPos; on restore it is read into pendingSpinnerPos, not back into
     * lastSpinnerPos.
     */
    private static final String LAST_SELECTED_SPINNER_POS = "lastSelecltedSpinnerPos";

    @Inject ContentResolver contentResolver;
    @Inject DvirManager dvirManager;
    @Inject AssetManager assetRepository;
    @Inject SyncManager syncManager;

    private DvirPdfFragment pdfFragment;
    private TextView switchEquipmentButton;
    private TextView dvirHistoryButton;

    private InspectionType selectedInspectionType;
    private InspectorType selectedInspectorType;
    private HListView inspectionTypeList;
    private HListView inspectorTypeList;
    private IDriverDaily driverDaily;
    private ListView dvirListView;

    private IAsset assetForDriver;

    /**
     * Backing lists for formAdapter and allFormsAdapter. loadForms clears and refills these same
     * objects so the adapters see new contents, and after it runs index 0 is always the blank
     * placeholder with localId -1.
     */
    private List<DvirForm> vehicleForms = new ArrayList<>();
    private List<DvirForm> trailerForms = new ArrayList<>();
    private DvirFormAdapter formAdapter;
    private DvirFormAdapter allFormsAdapter;
    private InspectionAssetAdapter dvirListAdapter;
    /**
     * Asset localId to form localId. A missing key or -1 means no form is chosen. loadPreferences
     * replaces the whole map object, so only adapters built after that call see the new map.
     */
    private HashMap<Long, Long> lastSelectedForms = new HashMap<>();

    private SharedPreferences prefs;

    private TextView noDvirText;

    private LinearLayout dvirListContainer;
    
    private Context context;
	private TextView selectFormText;
	private TextView inspectButtonText;
	private boolean forceCloseAfterCertified;
	/**
	 * Row position of the spinner last used to open the form picker, or -1; only written out in
	 * onSaveInstanceState.
	 */
	private int lastSpinnerPos = -1;
	/** Spinner position restored from saved state, applied to the next form picked in the dialog. */
	private int pendingSpinnerPos = -1;

    /**
     * A null editDate is stored as an empty string, which onAttach turns into the HOS algorithm's
     * log date for the current moment.
     */
    public static SelectInspectionTypeFragment newInstance(LocalDate editDate,
			boolean forceCloseAfterDvirComplete) {
        SelectInspectionTypeFragment f = new SelectInspectionTypeFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EDIT_DATE, editDate == null ? "" : editDate.toString());
        args.putBoolean(ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED, forceCloseAfterDvirComplete);
        f.setArguments(args);

        return f;
    }

    @Override
    protected void onComponentReady(AppComponent appComponent) {
        // Builds the injection component that fills the four @Inject fields used by onCreate, the
        // loaders and the observer registration.
        ServiceComponentImpl.builder()
                .appComponent(appComponent)
                .selectInspectionTypeFragment(this)
                .build()
                .inject(this);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads are overridden. This one resolves the daily log and the PDF
        // helper, and onAttach(Context) only keeps the context.
        super.onAttach(activity);
        
        is24HourFormat = DateFormat.is24HourFormat(getAppContext());

        // Defaults to today
        String editDateArg = getArguments() == null
                ? ""
                : getArguments().getString(ARG_EDIT_DATE);
        // A non-empty argument is the ISO yyyy-MM-dd text written by LocalDate.toString in
        // newInstance, so LocalDate.parse reads it back exactly.
        LocalDate editDate = TextUtils.isEmpty(editDateArg)
                ? getHosAlgorithm().toLogDate(DateTime.now())
                : LocalDate.parse(editDateArg);

        driverDaily = getHosAlgorithm().getDailyForDate(editDate);
		forceCloseAfterCertified = getArguments().getBoolean(
				ARG_FORCE_CLOSE_AFTER_DVIR_FORM_CERTIFIED, false);

        // Reuses the headless PDF fragment by tag so a re-attach does not add a second one. The
        // listener is set again on every attach so PDF callbacks reach this instance.
        pdfFragment = (DvirPdfFragment) getFragmentManager().findFragmentByTag("pdfDvirFragment");
        if (pdfFragment == null) {
            pdfFragment = DvirPdfFragment.newInstance();
            getFragmentManager().beginTransaction().add(pdfFragment, "pdfDvirFragment").commit();
        }

        pdfFragment.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as the form lists, the map and the
        // subscriptions, across configuration changes, and onCreate runs only once for it, so the
        // syncs below are requested once per instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        prefs = getAppContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        syncManager.requestDvirFormTemplateSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // May be null when the daily log has no vehicle; loadDvirs and setupDvirList both skip a
        // null vehicle.
        assetForDriver = assetRepository.getDailyVehicle(driverDaily);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_inspection_type, container, false);

        TextView inspectionDateTV = (TextView) v.findViewById(R.id.inspectionDateTV);
        inspectionDateTV.setText(TimeUtils.formatUsDateTimeWithZone(getInspectionTime(), is24HourFormat));
        // A restored position is kept pending and applied to the row the next time a form is
        // picked in the dialog.
        if (savedInstanceState != null) {
        	pendingSpinnerPos = savedInstanceState.getInt(LAST_SELECTED_SPINNER_POS, -1);
        }
        dvirListView = (ListView) v.findViewById(R.id.assetDvirSelectionListView);

        dvirHistoryButton = (TextView) v.findViewById(R.id.dvirHistoryBtn);
        dvirHistoryButton.setOnClickListener(this);
        inspectionTypeList = (HListView) v.findViewById(R.id.type_list);
        inspectorTypeList = (HListView) v.findViewById(R.id.inspector_list);
        switchEquipmentButton = (TextView) v.findViewById(R.id.btnSwitchEquipment);
        switchEquipmentButton.setOnClickListener(this);
        dvirListContainer=(LinearLayout)v.findViewById(R.id.dvir_list_contnt);
        noDvirText=(TextView) v.findViewById(R.id.no_dvir_list);
        selectFormText = (TextView) v.findViewById(R.id.tv_select_form);
        inspectButtonText = (TextView) v.findViewById(R.id.tv_dvir_inspect);
        inspectButtonText.setOnClickListener(this);
        // Each adapter wraps the field list itself, not a copy, so loadForms can refill the list
        // and then call notifyDataSetChanged.
        formAdapter = new DvirFormAdapter(getActivity(), vehicleForms);
        allFormsAdapter = new DvirFormAdapter(getActivity(), trailerForms);
        // Order matters. Preferences come first so the type lists highlight the saved types and
        // the asset adapter receives the restored map. loadForms only subscribes, so refreshViews
        // builds the lists before the forms arrive and the later notify calls fill them.
        loadPreferences();
        loadForms();
        refreshViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // DVIRs are reloaded on every resume so rows reflect edits made in PerformDvirActivity.
        loadDvirs();
        
        // Register observers
        contentResolver.registerContentObserver(VtContract.UserPreference2.CONTENT_URI, false, dvirObserver);
        contentResolver.registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, dvirObserver);
        contentResolver.registerContentObserver(VtContract.Dvir2.CONTENT_URI, false, dvirObserver);
        contentResolver.registerContentObserver(VtContract.DvirForm2.CONTENT_URI, false, dvirObserver);
        contentResolver.registerContentObserver(VtContract.DvirFormMediaMap.CONTENT_URI, false, dvirObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes all five registrations at once. Saving here keeps the type choices and form map
        // when the screen is left.
        contentResolver.unregisterContentObserver(dvirObserver);
        savePreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_DELETE:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the DVIR under the same key confirmDelete used in the dialog's
                    // argument bundle; nothing is deleted if it is absent.
                    Dvir dvirToDelete = (Dvir) data.getSerializableExtra(ARGS_DVIR_TO_DELETE);

                    if (dvirToDelete != null) {
                        dvirManager.deleteDvir(dvirToDelete, getUserSession());
                        Toast.makeText(getActivity(), getResources().getString(R.string.message_dvir_deleted), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
			case ACTIVITY_REQUEST_PERFORM_DVIR:
				// Finishes only when all three hold: the host is SelectDvirFormActivity, the
				// result is RESULT_OK and the force-close argument was true.
				if (getActivity() instanceof SelectDvirFormActivity) {
					if (resultCode == Activity.RESULT_OK && forceCloseAfterCertified) {
						getActivity().finish();
					}
				}
				break;
			case ACTIVITY_REQUEST_SWITCH:
				// Any result other than ACTIVITY_RESULT_ERROR leaves the screen as is.
				if (resultCode == ACTIVITY_RESULT_ERROR) {
                	Intent i = new Intent(getActivity(), EquipmentActivity.class);
                	startActivity(i);
                }
				break;
        }
    }

    @Override
    public void onClick(View v) {
    	// Debounce runs before dispatch, so a rapid second tap on any of the three buttons is
    	// dropped.
    	if (ClickDebounce.isDebounced()) {
            return;
        }

        if (v.getId() == dvirHistoryButton.getId()) {
            Intent i = new Intent(getActivity(), DvirHistoryActivity.class);
            startActivity(i);
            return;
        }else if(v.getId() == switchEquipmentButton.getId()) {
        	SwitchEquipmentDialog sed = SwitchEquipmentDialog.newInstance(true, 
        			driverDaily.getLogDate(), false, SwitchEquipmentDialog.ActionType.SWITCH);
        	sed.setTargetFragment(this, ACTIVITY_REQUEST_SWITCH);
        	sed.show(getFragmentManager(), "switchTruckDialogFragment");
        	return;
        }else if (v.getId()==R.id.tv_dvir_inspect){
        	Log.i("apollo","inspect======");
        	// The two lists are parallel: the form at index i belongs to the asset at index i,
        	// which buildInspections relies on.
        	ArrayList<IAsset> assets = dvirListAdapter.getSelectedAssets();
			ArrayList<DvirForm> forms = dvirListAdapter.getSelectedForms();
			boolean allSelected = true;
			for (IAsset a : assets) {
				// Choices are keyed by the asset's localId. A missing entry or -1 means no form
				// was picked, and any such asset blocks the inspection and shows the select-form
				// hint instead.
				Long assetId = a.getLocalId();
				Long formId = lastSelectedForms.get(assetId);
				if (formId == null || formId == -1) {
					allSelected = false;
				}
			}
			// With no selected assets the loop never runs, so allSelected stays true and
			// startInspection gets empty lists. With assets 7 and 9 and a map of {7 to 12}, asset
			// 9 fails the check and only the hint is shown.
			if (allSelected) {
				selectFormText.setVisibility(View.GONE);
				startInspection(assets, forms);
			} else {
				selectFormText.setVisibility(View.VISIBLE);
			}
        }
    }

    // Email generated PDF
    @Override
    public void onSuccess(Dvir dvir) {
        // Called by the PDF helper after the generation started from the row menu's email item, so
        // the new files are emailed.
        dvirManager.emailDvir(dvir, getUserSession());
    }

    /**
     * A failed PDF generation is ignored; no email is sent and nothing is shown.
     */
    @Override
    public void onFailure(Dvir dvir) {
    }

    /**
     * Takes the current clock time on the log date, and if that falls before the log's start,
     * moves it one day forward. For example, with a start at 06:00 on the log date and a current
     * time of 03:00, log-date 03:00 is before the start, so the result is 03:00 on the next day,
     * within the 24-hour log period.
     */
    private DateTime getInspectionTime() {
        DateTime ds = driverDaily.getStartDateTime();
        DateTime date = driverDaily.getLogDate().toDateTimeAtCurrentTime();
        if (date.isBefore(ds)) {
            date = date.plusDays(1);
        }
        return date;
    }

    private void loadPreferences() {
        // valueOf throws IllegalArgumentException if the stored name is no longer a constant of
        // the enum.
        selectedInspectionType = InspectionType.valueOf(prefs.getString(KEY_PREFS_LAST_INSPECTION_TYPE, InspectionType.PRE_TRIP.name()));
        selectedInspectorType = InspectorType.valueOf(prefs.getString(KEY_PREFS_LAST_INSPECTOR_TYPE, InspectorType.DRIVER.name()));

        Gson gson = new Gson();
        // The current map, as JSON, is the default, so with nothing stored the map keeps its
        // contents. Gson writes the Long keys as JSON strings, and the TypeToken turns them back
        // into Long keys.
        String storedData = gson.toJson(lastSelectedForms);
        lastSelectedForms = gson.fromJson(prefs.getString(KEY_PREFS_LAST_SELECTED_DVIR_FORMS, storedData), new TypeToken<HashMap<Long,Long>>(){}.getType());
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PREFS_LAST_INSPECTION_TYPE, getSelectedInspectionType().name());
        editor.putString(KEY_PREFS_LAST_INSPECTOR_TYPE, getSelectedInspectorType().name());

        Gson gson = new Gson();
        String json = gson.toJson(lastSelectedForms);
        editor.putString(KEY_PREFS_LAST_SELECTED_DVIR_FORMS, json);
        // apply writes asynchronously, so a read that follows in the same process still sees the
        // new values through the same SharedPreferences object.
        editor.apply();
    }

    /**
     * Rebuilds all three adapters. setupDvirList creates a fresh asset adapter, so per-row
     * selections made before are dropped.
     */
    private void refreshViews() {
        setupInspectionTypes();
        setupInspectorTypes();
        setupDvirList();
    }
    
    private io.reactivex.disposables.Disposable dvirsSubscription;
    private void loadDvirs() {
		// An RxJava 2 subscription reports itself disposed once it completes, so this only skips
		// calls while a load is still running. A change signalled during that time is not queued.
		if (dvirsSubscription != null && !dvirsSubscription.isDisposed()) {
			return;
		}

		dvirsSubscription = io.reactivex.Observable.fromCallable(new Callable<List<Dvir>>() {
			public List<Dvir> call() throws Exception {
	            // Asset ids are the driver's vehicle first, when there is one, followed by the
	            // local ids of the daily's assets.
	            List<Long> assetIds = new ArrayList<>();
	            if (assetForDriver != null) {
	            	assetIds.add(assetForDriver.getLocalId());
	            }
	            assetIds.addAll(StreamSupport.stream(assetRepository.getDailyAssets(driverDaily))
	                    .filter((Predicate<IAsset>) java8.util.Objects::nonNull)
	                    .map((Function<IModel, Long>) IModel::getLocalId)
	                    .collect(Collectors.toList()));
	
	            // The window is exactly one day from the log's start, not midnight to midnight.
	            DateTime start = driverDaily.getStartDateTime();
	            DateTime end = start.plusDays(1);
	
	            return dvirManager.findDvirs(assetIds, getUserServerId(), start, end);
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(dvirs -> showDvirList(dvirs));
	}

    private io.reactivex.disposables.Disposable formsSubscription;
    private void loadForms() {
    	// Same in-flight guard as loadDvirs; a second form-table change during a load is skipped.
    	if (formsSubscription != null && !formsSubscription.isDisposed()) {
    		return;
    	}
    	formsSubscription = io.reactivex.Observable.fromCallable(new Callable<List<DvirForm>>() {
			public List<DvirForm> call() throws Exception {
				return dvirManager.getDvirForms();
			}
		})
		.subscribeOn(io.reactivex.schedulers.Schedulers.io())
		.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		.subscribe(forms -> {
		        // Exact, case-sensitive names that keep a form out of vehicleForms.
		        final String[] vehicleTypes = {"Hauler-Tanker", "Passenger Bus", "Pickup Truck", "Ready-Mix Truck", "Tractor", "Tractor-Trailer", "Truck"};
		        vehicleForms.clear();
		        trailerForms.clear();
		        // One placeholder object sits at index 0 of both lists. Its localId of -1 marks no
		        // form, and showFormDialog drops index 0 on that basis.
		        DvirForm noForm = new DvirForm().setName(" ");
		        Long ID = new Long(-1);
		        noForm.setLocalId(ID);
		        vehicleForms.add(noForm);
		        trailerForms.add(noForm);
		        for (DvirForm d : forms) {
		            // The Trailer test ignores case, but the vehicle-type test is exact. A form
		            // named Tractor goes only into trailerForms, one named Trailer only into
		            // vehicleForms, and any other name into both.
		            if (!d.getName().equalsIgnoreCase("Trailer")) {
		                trailerForms.add(d);
		            }

		            if (!Arrays.asList(vehicleTypes).contains(d.getName())) {
		                vehicleForms.add(d);
		            }
		        }
		        formAdapter.notifyDataSetChanged();
		        allFormsAdapter.notifyDataSetChanged();
		        // The asset adapter may not exist yet when a load finishes, so rows are refreshed
		        // only if it has been built.
		        if (dvirListAdapter != null) {
		        	dvirListAdapter.notifyDataSetChanged();
		        }
		});
    }

    private void setupInspectionTypes() {

        final InspectionTypeAdapter adapter = new InspectionTypeAdapter(getActivity());

        inspectionTypeList.setAdapter(adapter);

        // Scrolls the horizontal list to the saved type; the highlight itself comes from getView
        // comparing against selectedInspectionType.
        int position = adapter.getPosition(selectedInspectionType);

        inspectionTypeList.setSelection(position);
    }

    /**
     * Shows every InspectionType as a pill. A tap stores the type in the fragment field and
     * redraws all rows so only one is highlighted.
     */
    private class InspectionTypeAdapter extends GenericArrayAdapter<InspectionType> {

        private LayoutInflater inflater;
        InspectionTypeAdapter(Context context) {
            super(context, 0, InspectionType.values());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_inspection_details_dvir_type_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.dvir_details_type_item);
            tv.setText(getItem(position).getLabel(getContext()));

            // The listener is set on every bind because a recycled view may now stand for a
            // different position.
            convertView.setOnClickListener(view -> {
                selectedInspectionType = getItem(position);
                notifyDataSetChanged();
            });

            // Matching is by label text, not by enum identity, so two types that share a label
            // would both be highlighted.
            if (selectedInspectionType.getLabel(getContext()).equals(getItem(position).getLabel(getContext()))) {
            	tv.setBackgroundResource(R.drawable.dvir_border_raduis_45adff_30dp);
            	tv.setTextColor(getContext().getResources().getColor(R.color.common_color_45adff));
            } else {
            	tv.setBackgroundResource(R.drawable.dvir_border_raduis_4c5c6a_30dp);
            	tv.setTextColor(getContext().getResources().getColor(R.color.dvir_7a8b99_day_afb9c2_night));
            }

            return convertView;
        }
    }

    /**
     * Same as setupInspectionTypes, for the inspector list and selectedInspectorType.
     */
    private void setupInspectorTypes() {

        final InspectorTypeAdapter adapter = new InspectorTypeAdapter(getActivity());

        inspectorTypeList.setAdapter(adapter);

        int position = adapter.getPosition(selectedInspectorType);

        inspectorTypeList.setSelection(position);
    }

    /**
     * Same behaviour as InspectionTypeAdapter for InspectorType, but it caches the text view in
     * the row's tag through a view holder.
     */
    private class InspectorTypeAdapter extends GenericArrayAdapter<InspectorType> {

        private LayoutInflater inflater;

        InspectorTypeAdapter(Context context) {
            super(context, 0, InspectorType.values());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DvirDetailsViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_inspection_details_dvir_type_item, parent, false);
                holder = new DvirDetailsViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DvirDetailsViewHolder) convertView.getTag();
            }

            holder.typeItem.setText(getItem(position).getLabel(getContext()));

            convertView.setOnClickListener(view -> {
                selectedInspectorType = getItem(position);
                notifyDataSetChanged();
            });
            
            if (selectedInspectorType.getLabel(getContext()).equals(getItem(position).getLabel(getContext()))) {
            	holder.typeItem.setBackgroundResource(R.drawable.dvir_border_raduis_45adff_30dp);
            	holder.typeItem.setTextColor(getContext().getResources().getColor(R.color.common_color_45adff));
            } else {
            	holder.typeItem.setBackgroundResource(R.drawable.dvir_border_raduis_4c5c6a_30dp);
            	holder.typeItem.setTextColor(getContext().getResources().getColor(R.color.dvir_7a8b99_day_afb9c2_night));
            }
            
            return convertView;
        }
    }

    private class DvirDetailsViewHolder {
        TextView typeItem;

        public DvirDetailsViewHolder(View convertView) {
            typeItem = (TextView) convertView.findViewById(R.id.dvir_details_type_item);
        }
    }
    
    private InspectionType getSelectedInspectionType() {
        return selectedInspectionType;
    }

    private InspectorType getSelectedInspectorType() {
        return selectedInspectorType;
    }

    /**
     * Pairs form i with asset i and skips placeholder forms, whose localId is -1. For example,
     * forms with ids 12, -1 and 30 on assets A, B and C yield two forms, for A and C. assets must
     * be at least as long as pickedForms. baseTime is the log date at the current clock time,
     * without the next-day shift of getInspectionTime.
     */
    private List<DvirForm> buildInspections(ArrayList<DvirForm> pickedForms,
    		ArrayList<IAsset> assets) {
    	List<DvirForm> formChps = new ArrayList<>();
    	DateTime baseTime = driverDaily.getLogDate().toDateTimeAtCurrentTime();

    	for (int idx = 0; idx < pickedForms.size(); ++idx) {
    		DvirForm form = pickedForms.get(idx);
    		IAsset asset = assets.get(idx);
    		if (form.getLocalId() > -1) {
    			formChps.add(dvirManager.createDvirForm(form, asset.getLocalId(), baseTime));
    		}
    	}
    	return formChps;
    }

    /**
     * Yes logs an on-duty event at the current time using the sticky vehicle-bus data, then opens
     * the DVIR. No and neutral do nothing, so the DVIR already created by startInspection is not
     * opened.
     */
    private void confirmOnDuty(final Dvir dvir) {
        ConfirmDialog newFragment = ConfirmDialog.newInstance(INSPECT, "You need to be on-duty to do DVIR.\nWould like to switch your status to on-duty?", "Yes", "No",null);
        newFragment.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onPositiveClick(DialogFragment f) {
            	VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            	OnDutyEvent onDutyEvent = new OnDutyEvent(getUserSession(), vbusData, DateTime.now());
            	onDutyEvent.logDriverEvent();
            	
                openDvir(dvir);
            }

            @Override
            public void onNegativeClick(DialogFragment f) {

            }

            @Override
            public void onNeutralClick(DialogFragment f) {

            }

        });
        newFragment.show(getActivity().getFragmentManager(), "ConfirmInspectVehicle");
    }

    @Override
    public void onStart() {
        super.onStart();
        // dvirListAdapter is built in onCreateView, which runs before onStart, so it exists here;
        // each start begins with no rows selected.
        dvirListAdapter.clearSelections();
    }

    private void setupDvirList() {
        // The driver's vehicle, when present, is row 0, followed by the daily's assets.
        List<IAsset> allAssets = new ArrayList<>();
        if (assetForDriver != null) {
        	allAssets.add(0, assetForDriver);
        }
        allAssets.addAll(assetRepository.getDailyAssets(driverDaily));

        dvirListAdapter = new InspectionAssetAdapter(getActivity(), 0, allAssets, lastSelectedForms, formAdapter, allFormsAdapter);
        dvirListAdapter.setListener(new InspectionAssetAdapter.AssetActionListener() {
            @Override
            public void onInspectAsset(ArrayList<IAsset> selectedAssets,
            		ArrayList<DvirForm> selectedForms, int position) {
                startInspection(selectedAssets, selectedForms);
            }

            @Override
            public void onFormsChanged(ArrayList<DvirForm> forms, ArrayList<IAsset> assets, int position) {
                for (int idx = 0; idx < forms.size(); ++idx) {
                	DvirForm form = forms.get(idx);
                	if (form.getLocalId() == -1L) {
                		continue;
                	}
                	lastSelectedForms.put(assets.get(idx).getLocalId(),
                			form.getLocalId());
                }
            }
            
            @Override
            public void onFormTouch(Spinner spinner, MotionEvent event,
            		final int position) {
            	// Only the finger-up event acts, so one tap opens the picker once rather than once
            	// for each touch event.
            	if (event.getAction() != MotionEvent.ACTION_UP) {
            		return;
            	}
            	if (spinner.getSelectedItem() == null) {
            		return;
            	}
        		DvirForm selectedForm = (DvirForm) spinner.getSelectedItem();
            	Long localId = selectedForm.getLocalId();
        		// A row with no form opens the picker at once. A row that already has a form asks
        		// for confirmation first, and the position is recorded either way so it can be
        		// saved.
        		if (localId == -1L) {
        			lastSpinnerPos = position;
        			showFormPicker(spinner);
        		} else {
        			ConfirmDialog warningDialog = ConfirmDialog.newInstance(
            				getString(R.string.warning_change_dvir_form_title), getString(R.string.warning_change_dvir_form_message),
            				null);
        			warningDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
        				@Override
        				public void onPositiveClick(DialogFragment f) {
        					showFormPicker(spinner);
        					lastSpinnerPos = position;
        				}
        				@Override
        				public void onNegativeClick(DialogFragment f) {}
        				@Override
        				public void onNeutralClick(DialogFragment f) {}
        			});
        			warningDialog.show(getFragmentManager(), "newFormSelection");
        		}
            }
        });
        dvirListView.setAdapter(dvirListAdapter);
        dvirListAdapter.notifyDataSetChanged();
    }
    
    private void startInspection(ArrayList<IAsset> assets,
            ArrayList<DvirForm> forms) {
        // A certified log gets the uncertify dialog instead, and no DVIR is created.
        if (driverDaily.isCertified()) {
            showUncertifyDialog();
            return;
        }

        Dvir dvir = dvirManager.createDvir(buildInspections(forms, assets),
                getSelectedInspectionType(), getSelectedInspectorType());
        IDriverHistory history = getHosAlgorithm().getDriverHos();

        // The on-duty prompt appears only for the current log when the latest HOS event is off
        // duty; past logs open directly.
        if (driverDaily.isCurrentLog() && history.getEventType() == EventType.OffDuty) {
            confirmOnDuty(dvir);
        } else {
            openDvir(dvir);
        }
    }

    private void openDvir(Dvir dvir) {
        // Only a not-started DVIR is moved to in progress, stamped with the inspection time and
        // signature, and saved. Started or finished ones, opened from View in the row menu, are
        // launched unchanged.
        if (dvir.getStatus().equals(DvirStatus.NOT_STARTED)) {
            dvir.setStatus(DvirStatus.IN_PROGRESS);
            dvir.setStartTime(getInspectionTime());
            dvir.setSignature(dvirManager.getSignatureMedia(getUserPreferences(), dvir));
            dvirManager.saveDvir(dvir);
        }

        Intent i = new Intent(getActivity(), PerformDvirActivity.class);
        // The activity receives the DVIR's localId, not the object.
        i.putExtra("dvirId", dvir.getLocalId());
		startActivityForResult(i, ACTIVITY_REQUEST_PERFORM_DVIR);
    }

    public void showUncertifyDialog() {
        // Shown on the activity's fragment manager under a fixed tag.
        UncertifyLogDialog.newInstance(driverDaily.getLogDate()).show(getActivity().getFragmentManager(),
                UNCERTIFY_DIALOG);
    }
    
    private void confirmDelete(Dvir dvir) {
        Bundle args = new Bundle();
        // The DVIR travels in the dialog's arguments under ARGS_DVIR_TO_DELETE, which
        // onActivityResult reads back.
        args.putSerializable(ARGS_DVIR_TO_DELETE, dvir);
        DialogFragment newFragment = ConfirmDialog
                .newInstance(getResources().getString(R.string.delete_dvir), getResources().getString(
                        R.string.warning_confirm_delete_dvir), args);
        newFragment.setTargetFragment(this, ACTIVITY_REQUEST_DELETE);
        newFragment.show(getActivity().getFragmentManager(), null);
    }
    
    private void showFormPicker(Spinner spinner) {
        // Only spinners backed by a DvirFormAdapter open the dialog, and the title is always the
        // vehicle-form string, whichever list backs the spinner.
        if (spinner.getAdapter() instanceof DvirFormAdapter) {
        	List<DvirForm> allForms = ((DvirFormAdapter)spinner.getAdapter()).getForms();
        	showFormDialog(spinner, getAppContext().getString(R.string.select_vehicle_dvir_form), allForms);
        }
    }
    
    private void showFormDialog(final Spinner spinner, String title, List<DvirForm> forms) {
        List<DvirForm> attachedForms = new ArrayList<>();
        attachedForms.addAll(forms);
        // Drops index 0, the placeholder, so the dialog lists only real forms. Dialog position p
        // therefore maps to position p + 1 in the spinner's list; for example, dialog position 0
        // is spinner position 1.
        attachedForms.remove(0);

        DvirFormAdapter formAdapter = new DvirFormAdapter(getActivity(), attachedForms);

        FormSelectionDialog dialog = FormSelectionDialog.newInstance(formAdapter, title);
        dialog.setAnchorView(spinner);
        dialog.setListener(new FormSelectionDialog.FormSelectionListener() {
            @Override
            public void onFormSelected(DvirForm dvirForm, int position, View view) {
            	// A restored row position is applied once, to the first form picked after
            	// recreation, and then cleared.
            	if (pendingSpinnerPos != -1) {
            		dvirListAdapter.setSelection(pendingSpinnerPos, position + 1);
            		dvirListAdapter.notifyDataSetChanged();
            		pendingSpinnerPos = -1;
            	}
                // Finds the picked form in the spinner's own list, which holds the same objects as
                // the copy shown in the dialog.
                spinner.setSelection(((DvirFormAdapter)spinner.getAdapter()).getForms().indexOf(dvirForm));
            }

            @Override
            public void onFormDismissed(DialogInterface dialog, View view) {
            	// Dismissing the dialog also discards any pending restored position.
            	pendingSpinnerPos = -1;
            }
		});

		dialog.show(getActivity().getFragmentManager(), "LogFormDialog");
    }

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so showDvirList can inflate rows; onDetach clears it.
		this.context = context;
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	private void showDvirList(List<Dvir> dvirs){
		// The empty-state text is shown only when no DVIRs were found; the rows below are rebuilt
		// from scratch on every call.
		if(dvirs.size()>0){
			noDvirText.setVisibility(View.GONE);
		}else{
			noDvirText.setVisibility(View.VISIBLE);
		}
		dvirListContainer.removeAllViews();
		
		for (int i = 0; i < dvirs.size(); i++) {
			final Dvir dvir = dvirs.get(i);

			// When detached, falls back to the active drawer activity. If that is also null, it
			// stops and the rows not yet added are left out.
			if (context == null) {
				context = MainActivityDrawer.getActiveInstance();
			}

			if (context == null) {
				return;
			}

			View view = LayoutInflater.from(context).inflate(
					R.layout.drivertraq_driver_log_inspection_list_row_overflow, null);
			dvirListContainer.addView(view);
			TextView type=(TextView) view.findViewById(R.id.inspectionListType);
			TextView time=(TextView) view.findViewById(R.id.inspectionListTime);
			TextView status=(TextView) view.findViewById(R.id.inspectionListStatus);
			TextView inspectorType=(TextView) view.findViewById(R.id.inspectiorListType);
			ImageButton overflowButton=(ImageButton) view.findViewById(R.id.inspectionOverflowMenuBtn);
			type.setText(dvir.getInspectionType().getLabel(context));
			inspectorType.setText(dvir.getInspectorType().getLabel(context));
			// Shows the DVIR's start time with seconds, in the context's 12- or 24-hour format.
			time.setText(TimeUtils.formatTimeWithSeconds(dvir.getStartTime(), DateFormat.is24HourFormat(context)));
			status.setText(dvir.getStatus().getLabel(context));
			overflowButton.setOnClickListener((View v) -> {
				 PopupMenu popup = new PopupMenu(context, v);
	             MenuInflater inflater = popup.getMenuInflater();
	             inflater.inflate(R.menu.inspection_overflow_menu, popup.getMenu());
	             popup.setOnMenuItemClickListener(item -> {
	                 if (item.getItemId() == R.id.view) {
	                     openDvir(dvir);
	                 } else if (item.getItemId() == R.id.email) {
	                     // If PDF files already exist they are emailed now; otherwise generation
	                     // is started and onSuccess emails them when it finishes.
	                     if (dvirManager.hasDvirFiles(dvir, getUserSession())) {
	                         dvirManager.emailDvir(dvir, getUserSession());
	                     } else {
	                         // Initiate PDF generation. Will send via email when finished
	                         pdfFragment.setDvir(dvir).startGeneration();
	                     }
	                 } else if (item.getItemId() == R.id.remove) {
	                     confirmDelete(dvir);
	                 }
	                 return true;
	             });
	             // Remove is enabled only when neither the DVIR nor the daily log is certified,
	             // and Email only for a certified DVIR.
	             popup.getMenu().findItem(R.id.remove).setEnabled(!dvir.isCertified() && !driverDaily.isCertified());
	             popup.getMenu().findItem(R.id.email).setEnabled(dvir.isCertified());
	             popup.show();
			});
			
		}
		
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Only the last touched spinner position is saved; restoring it sets pendingSpinnerPos
			// in onCreateView.
			outState.putInt(LAST_SELECTED_SPINNER_POS, lastSpinnerPos);
		}
	}

    
    /**
     * Dispatches by URI. Form tables reload the forms. The daily log refetches the daily and its
     * vehicle and rebuilds the lists but not the DVIRs. User preferences save the current choices,
     * reload them, reload the DVIRs and rebuild. DVIRs only reload the rows.
     */
    private ContentObserver dvirObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {

            if (uri.equals(VtContract.DvirForm2.CONTENT_URI) || uri.equals(VtContract.DvirFormMediaMap.CONTENT_URI)) {
                loadForms();
            } else if (uri.equals(VtContract.DriverDaily2.CONTENT_URI)) {
                driverDaily = getHosAlgorithm().getDailyForDate(driverDaily.getLogDate());
                assetForDriver = assetRepository.getDailyVehicle(driverDaily);
                refreshViews();
            } else if (uri.equals(VtContract.UserPreference2.CONTENT_URI)) {
                // Saving before loading keeps the in-memory choices from being overwritten, and
                // the reload gives the rebuilt asset adapter the new map object.
                savePreferences();
                loadPreferences();
                loadDvirs();
                refreshViews();
            } else if (uri.equals(VtContract.Dvir2.CONTENT_URI)) {
                loadDvirs();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback has no URI, so it substitutes User2's URI and lets the
            // branches above decide.
            onChange(selfChange, VtContract.User2.CONTENT_URI);
        }
    };

}
