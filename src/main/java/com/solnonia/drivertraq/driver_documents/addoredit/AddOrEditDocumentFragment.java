/*
 * Shows a form for adding or editing a driver daily document: either a general document with a
 * type, reference number and note, or a fuel receipt with date, state, vehicle, fuel type, volume,
 * cost and odometer. Arguments written by newInstance are read in onAttach, which picks the
 * action, loads the existing record when editing, and builds the document-type list. onCreateView
 * then binds the views, wires the spinners, starts a background vehicle load and, for new
 * documents, a geocoder lookup that preselects the state. saveDocument copies the collected values
 * into the record, marks it dirty, saves it and requests a sync; a local broadcast receiver closes
 * the screen when that sync ends, and a model observer refreshes the form if the record changes
 * elsewhere.
 */
package com.solnonia.drivertraq.driver_documents.addoredit;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.drivertraq.driver_documents.FuelTypeAdapter;
import com.solnonia.drivertraq.driver_documents.IftaStateAdapter;
import com.solnonia.drivertraq.driver_documents.OdometerUnitsAdapter;
import com.solnonia.drivertraq.driver_documents.FuelUnitsAdapter;
import com.solnonia.drivertraq.driver_documents.MoneyUnitsAdapter;
import com.solnonia.drivertraq.driver_documents.DocumentTypeAdapter;
import com.solnonia.drivertraq.equipment.manage.AssetAdapter;
import com.solnonia.drivertraq.ifta.MediaPreviewFragment;
import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.model.impl.FuelUnits;
import com.solnonia.vtlib.model.impl.MoneyUnits;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.views.time_picker.TimePickerBuilder;
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener;
import com.solnonia.vtlib.views.time_picker.TimePickerView;
import com.solnonia.vtlib.views.time_picker.OnTimeSelectListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Acts as the click listener for the cancel, save and delete buttons, as the touch listener for
 * the vehicle autocomplete field, and as the observer listener for the record being edited.
 */
public class AddOrEditDocumentFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ModelObserver.Listener {
    private static final String ARG_IS_FUEL_RECEIPT = "ARG_IS_FUEL_RECEIPT";
    private static final String ARG_ACTION = "actionType";
    private static final String ARG_MEDIA_URI = "mediaUri";
    private static final String ARG_DRIVER_DAILY_DOCUMENT = "driverDailyDocument";
    private static final String EXTRA_DATA_SOURCE = "data_source";
    /**
     * Data source codes. LOCAL lets a state change also set the odometer, volume and cost units.
     * EXTERNAL shows the fuel values as read-only text and makes the activity's save reopen the
     * screen. MODIFY_EXISTING is the code that reopening passes, so the form is editable but units
     * are not reset from the state.
     */
    private static final int LOCAL_DATA_SOURCE = 1;
    private static final int EXTERNAL_DATA_SOURCE = 2;
    private static final int MODIFY_EXISTING_DATA_SOURCE = 3;
    /**
     * Request code given to the delete confirmation dialog as its target request code, and matched
     * again in onActivityResult.
     */
    private static final int REQUESTCODE_DELETE_DAILY_DOCUMENT = 1;
    private TextView gallonsLabelView;
    public AddOrEditDocumentFragment() {
    }

    /**
     * Read from the arguments in onAttach; it decides whether a record is loaded, whether the
     * delete button shows, and whether state detection runs.
     */
    private ActionType actionType;
    private AssetManager assetRepository;
    private AssetLoadTask assetLoadTask;

    private boolean isFuelReceipt;

    private ViewGroup dateTimeGroup;
    private ViewGroup cityGroup;
    private ViewGroup stateGroup;
    private ViewGroup vehicleGroup;
    private ViewGroup fuelGroup;
    private ViewGroup gallonsGroup;
    private ViewGroup costGroup;
    private ViewGroup odometerGroup;
    private EditText cityField;
    private EditText gallonsField;
    private EditText odometerField;
    private TextView odometerUnitView;

    /**
     * A dailyDocumentId of -1 selects CREATE_NEW and stores only the media URI; any other id
     * selects MODIFY_EXITING and stores only the id, so an edited document's image comes from the
     * saved record instead. Retaining the instance keeps fields such as assetAdapter,
     * assetLoadTask and selectedAsset across configuration changes, which is why onCreateView
     * builds them only when they are still null.
     */
    public static AddOrEditDocumentFragment newInstance(Uri media, long dailyDocumentId, boolean isFuelReceipt, int dataSource) {
        AddOrEditDocumentFragment f = new AddOrEditDocumentFragment();
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        if (dailyDocumentId == -1) {
            args.putSerializable(ARG_ACTION, ActionType.CREATE_NEW);
            args.putParcelable(ARG_MEDIA_URI, media);
        } else {
            args.putSerializable(ARG_ACTION, ActionType.MODIFY_EXITING);
            args.putLong(ARG_DRIVER_DAILY_DOCUMENT, dailyDocumentId);
        }

        args.putBoolean(ARG_IS_FUEL_RECEIPT, isFuelReceipt);
        args.putInt(EXTRA_DATA_SOURCE, dataSource);
        f.setArguments(args);
        return f;
    }

    private EditText dateTimeField;

    private EditText costField;

    /**
     * Repository used to find the record by id, save it, and change its rest state on delete.
     */
    private BaseRepository<DriverDailyDocument> dailyDocumentProvider;

    /**
     * Image shown in the preview. New documents wrap the URI argument; edited ones use the first
     * media item of the record when it has any.
     */
    private Media media;
    private DocumentType documentType;

    private AutoCompleteTextView vehicleNameField;
    /**
     * For CREATE_NEW the id argument is never written, so Bundle.getLong returns 0 here; the value
     * is forwarded when the activity reopens the screen for an external source.
     */
    private Long dailyDocumentId;
    private Spinner vehicleSpinner;
    private Spinner stateSpinner;
    private Spinner fuelSpinner;
    private Spinner volumeSpinner;
    private Spinner costSpinner;
    private Spinner odometerSpinner;
    private Spinner documentTypeSpinner;
    private Button deleteButton;
    private EditText referenceNoField;
    private EditText noteField;
    private ImageView documentImage;
    /**
     * Watches the edited record and calls onValueChanged when it changes; it is registered only
     * between onResume and onPause.
     */
    private ModelObserver<DriverDailyDocument> documentLoader;
    /**
     * Stays null for a new document until saveDocument creates it, so a second save in the same
     * screen updates the same object.
     */
    private DriverDailyDocument dailyDocument;
    private ProgressBar saveProgress;
    private TextView odometerUnitLabel;
    private TextView costUnitLabel;
    private TextView volumeUnitLabel;
    private AssetAdapter assetAdapter;

    private ImageView fuelIcon;
    private ImageView vehicleIcon;
    private ImageView stateIcon;

    private LinearLayout fuelLayout;
    private LinearLayout vehicleLayout;
    private LinearLayout stateLayout;

    private TextView fuelText;
    private TextView vehicleText;
    private TextView stateText;

    private TextView gallonsText;
    private TextView odometerText;
    private TextView costText;
    private TextView dateTimeText;


    /**
     * Number of assets counted for the user's sets in onAttach; it decides spinner versus
     * autocomplete and bounds the paging loop in AssetLoadTask.
     */
    private int assetCount;
    /**
     * True up to 250 assets: a count of 250 gets the spinner, 251 gets the autocomplete field, so
     * large fleets are searched by name.
     */
    private boolean useVehicleSpinner = true;
    private int dataSource;
    /**
     * Defaults for a new receipt: the current moment, the first state constant, the fuel type at
     * index 1, and US units; populateExistingDocument overwrites them for an edited record.
     */
    private DateTime dateTime = DateTime.now();
    private IftaState iftaState = IftaState.values()[0];
    private FuelType fuelType = FuelType.values()[1];
    private FuelUnits fuelUnits = FuelUnits.Gallon;
    private MoneyUnits moneyUnits = MoneyUnits.USD;
    private OdometerUnits odometerUnits = OdometerUnits.MILES;

    /**
     * Rebuilt by showDateTimePicker every time the date field is tapped; the picker's own buttons
     * refer back to this field.
     */
    private TimePickerView timePicker;
    private SyncManager syncManager;
    /**
     * Set by the spinner listener, by populateExistingDocument from the record, or in onAttach
     * from today's daily vehicle; it is read directly only when the spinner is in use.
     */
    private IAsset selectedAsset;
    /**
     * Backing list of assetAdapter; onPostExecute replaces its contents in place so the adapter
     * keeps seeing the same list.
     */
    private List<IAsset> assetList;

    private AdapterView.OnItemSelectedListener vehicleSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Compares the parent's id with the vehicle spinner's id, so only selections from that
            // spinner change selectedAsset.
            if (parent.getId() == vehicleSpinner.getId()) {
                selectedAsset = (IAsset) parent.getItemAtPosition(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // All configuration comes from the arguments set in newInstance, so this fragment must be
        // created through that factory.
        actionType = (ActionType) getArguments().getSerializable(ARG_ACTION);
        dailyDocumentProvider = getApplicationComponent().getDriverDailyDocumentCache();
        assetRepository = getApplicationComponent().getAssetManager();
        isFuelReceipt = getArguments().getBoolean(ARG_IS_FUEL_RECEIPT, false);
        dataSource = getArguments().getInt(EXTRA_DATA_SOURCE, LOCAL_DATA_SOURCE);

        // The asset count is taken before any view is built, because onCreateView uses
        // useVehicleSpinner to choose which vehicle widget to show.
        assetCount = assetRepository.countAssets(getUserSession().getSetIds());
        useVehicleSpinner = assetCount <= 250;
        // A selection kept by the retained instance wins; otherwise the vehicle of today's driver
        // daily is preselected.
        selectedAsset = selectedAsset == null ? assetRepository.getDailyVehicle(getHosAlgorithm().getDailyForDate(LocalDate.now())) : selectedAsset;


        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
        // remove. PDF and FUEL_RECEIPT are dropped so the type spinner offers only generic types;
        // fuel receipts are chosen through isFuelReceipt instead.
        documentTypes = new ArrayList<>(Arrays.asList(DocumentType.values()));
        documentTypes.remove(DocumentType.PDF);
        documentTypes.remove(DocumentType.FUEL_RECEIPT);

        // A fuel receipt's type is fixed; a generic document starts at the first remaining type
        // until the spinner or the saved record changes it.
        documentType = isFuelReceipt ? DocumentType.FUEL_RECEIPT : documentTypes.get(0);

        dailyDocumentId = getArguments().getLong(ARG_DRIVER_DAILY_DOCUMENT);
        syncManager = getApplicationComponent().getSyncManager();

        // Editing loads the record now so setupTitleAndButtons can fill the form; creating wraps
        // the passed URI as the media to attach on save.
        if (actionType == ActionType.MODIFY_EXITING) {
            dailyDocument = dailyDocumentProvider.findById(getArguments().getLong(ARG_DRIVER_DAILY_DOCUMENT));
        } else {
            media = new Media((Uri) getArguments().getParcelable(ARG_MEDIA_URI));
        }

        // The observer is given the record as loaded above, so a new document passes null here.
        documentLoader = new ModelObserver<>(activity.getApplicationContext().getContentResolver(), dailyDocumentProvider, dailyDocument, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The next block only looks up views; the visibility of each group is decided later by
        // updateFieldVisibility and the data source.
        View view = inflater.inflate(R.layout.fragment_add_edit_document, container, false);

        //locating fields to fill values
        cityField = (EditText) view.findViewById(R.id.cityET);
        cityGroup = (ViewGroup) view.findViewById(R.id.cityViewGroup);
        costField = (EditText) view.findViewById(R.id.costET);
        costGroup = (ViewGroup) view.findViewById(R.id.costViewGroup);
        dateTimeField = (EditText) view.findViewById(R.id.dateTimeET);
        dateTimeGroup = (ViewGroup) view.findViewById(R.id.dateTimeViewGroup);
        ViewGroup documentTypeGroup = (ViewGroup) view.findViewById(R.id.documentTypeViewGroup);
        documentImage = (ImageView) view.findViewById(R.id.documentIV);
        documentTypeSpinner = (Spinner) view.findViewById(R.id.documentTypeSpinner);
        fuelSpinner = (Spinner) view.findViewById(R.id.fuelSpinner);
        volumeSpinner = (Spinner) view.findViewById(R.id.volumeSpinner);
        volumeUnitLabel = (TextView) view.findViewById(R.id.volumeUnit);
        fuelGroup = (ViewGroup) view.findViewById(R.id.fuelViewGroup);
        gallonsField = (EditText) view.findViewById(R.id.gallonsET);
        gallonsLabelView = (TextView) view.findViewById(R.id.gallonsLabelTV);
        gallonsGroup = (ViewGroup) view.findViewById(R.id.gallonsViewGroup);
        noteField = (EditText) view.findViewById(R.id.noteET);
        odometerField = (EditText) view.findViewById(R.id.odometerET);
        odometerUnitView = (TextView) view.findViewById(R.id.odometerUnitTV);
        odometerGroup = (ViewGroup) view.findViewById(R.id.odometerViewGroup);
        referenceNoField = (EditText) view.findViewById(R.id.referenceNoET);
        stateGroup = (ViewGroup) view.findViewById(R.id.stateProvinceViewGroup);
        stateSpinner = (Spinner) view.findViewById(R.id.stateSpinner);
        vehicleNameField = (AutoCompleteTextView) view.findViewById(R.id.vehicleNameACT);
        // Exactly one of the two vehicle widgets is visible, matching the choice made in onAttach
        // from the asset count.
        vehicleNameField.setVisibility(useVehicleSpinner ? View.GONE : View.VISIBLE);
        vehicleSpinner = (Spinner) view.findViewById(R.id.vehicleNameSpinner);
        vehicleSpinner.setVisibility(useVehicleSpinner ? View.VISIBLE : View.GONE);
        vehicleGroup = (ViewGroup) view.findViewById(R.id.vehicleViewGroup);
        ViewGroup referenceNoGroup = (ViewGroup) view.findViewById(R.id.referenceNo);
        costSpinner = (Spinner) view.findViewById(R.id.costSpinner);
        costUnitLabel = (TextView) view.findViewById(R.id.costUnit);
        odometerSpinner = (Spinner) view.findViewById(R.id.odometerSpinner);
        odometerUnitLabel = (TextView) view.findViewById(R.id.odometerUnit);

        fuelIcon = (ImageView) view.findViewById(R.id.fuelIv);
        vehicleIcon = (ImageView) view.findViewById(R.id.vehicleIv);
        stateIcon = (ImageView) view.findViewById(R.id.stateIv);

        fuelLayout = (LinearLayout) view.findViewById(R.id.fuelLL);
        vehicleLayout = (LinearLayout) view.findViewById(R.id.vehicleLL);
        stateLayout = (LinearLayout) view.findViewById(R.id.stateLL);

        fuelText = (TextView) view.findViewById(R.id.fuelTv);
        vehicleText = (TextView) view.findViewById(R.id.vehicleTv);
        stateText = (TextView) view.findViewById(R.id.stateTv);

        gallonsText = (TextView) view.findViewById(R.id.gallonsTv);
        odometerText = (TextView) view.findViewById(R.id.odometerTv);
        costText = (TextView) view.findViewById(R.id.costTv);
        dateTimeText = (TextView) view.findViewById(R.id.dateTimeTv);

        saveProgress = (ProgressBar) view.findViewById(R.id.saveProgress);

        //setting listeners on buttons
        view.findViewById(R.id.documentCancelBtn).setOnClickListener(this);
        view.findViewById(R.id.saveDocumentBtn).setOnClickListener(this);
        deleteButton = (Button) view.findViewById(R.id.documentDeleteBtn);
        deleteButton.setOnClickListener(this);

        // Requests storage access with request code 2 when it is missing; on grant the preview is
        // decoded again so the image appears once access exists, and a denial leaves the preview
        // empty.
        if (!PermissionRequester.isGranted(getAppContext(), PermissionGroup.Storage)) {
            PermissionRequester permissionRequester = new PermissionRequester(getActivity());
            permissionRequester.requestPermissions(
                    new PermissionGroup[]{PermissionGroup.Storage},
                    2,
                    new PermissionCallback() {
                        @Override
                        public void onPermissionsGranted(int requestCode, List<PermissionGroup> permissions) {
                            updateImagePreview();
                        }

                        @Override
                        public void onPermissionsDenied(int requestCode, List<PermissionGroup> permissions) {

                        }
                    }
            );
        }

        //initialize adapters if their values are not already set
        if (assetAdapter == null) {
            assetList = new ArrayList<>();
            assetAdapter = new AssetAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, assetList);
            assetAdapter.setDropDownLayout(R.layout.fuel_spinner_dropdown_item);
        }

        if (useVehicleSpinner) {
            vehicleSpinner.setAdapter(assetAdapter);
            vehicleSpinner.setOnItemSelectedListener(vehicleSelectedListener);
        } else {
            vehicleNameField.setAdapter(assetAdapter);
            // A threshold of 1 shows suggestions after the first typed character.
            vehicleNameField.setThreshold(1);
            // The touch listener restores the normal field background when the user taps the
            // autocomplete field.
            vehicleNameField.setOnTouchListener(this);
            updateVehicleText();
        }

        // Started only once per retained instance; onDestroy cancels it.
        if (assetLoadTask == null) {
            assetLoadTask = new AssetLoadTask();
            assetLoadTask.execute();
        }

        // Fuel receipts have no document type, reference number or city, so those groups are
        // hidden before the spinners are set up.
        if (isFuelReceipt) {
            documentTypeGroup.setVisibility(View.GONE);
            referenceNoGroup.setVisibility(View.GONE);
            cityGroup.setVisibility(View.GONE);
        }
        // Spinner adapters must exist before setupTitleAndButtons, which selects items in them
        // when filling an existing record.
        setupSpinners();

        setupTitleAndButtons();

        // The activity's own save action is routed here. For an external source it restarts the
        // activity on the same document id in MODIFY_EXISTING mode and finishes this one, so that
        // read-only copy becomes editable; for other sources it saves directly.
        if (getActivity() != null && getActivity() instanceof AddOrEditDocumentActivity) {
            ((AddOrEditDocumentActivity) getActivity()).setSaveListener(new AddOrEditDocumentActivity.SaveListener() {
                @Override
                public void onSave() {
                    if (dataSource == EXTERNAL_DATA_SOURCE) {
                        Intent intent = new Intent(getActivity(), AddOrEditDocumentActivity.class);
                        intent.putExtra("EXTRA_DAILY_DOCUMENT_ID", dailyDocumentId);
                        intent.putExtra("EXTRA_IS_FUEL_RECEIPT", isFuelReceipt);
                        intent.putExtra(EXTRA_DATA_SOURCE, MODIFY_EXISTING_DATA_SOURCE);
                        startActivity(intent);
                        getActivity().finish();
                    } else
                        saveDocument();
                }
            });


        }
        // Tapping the image opens a full preview of the current media.
        documentImage.setOnClickListener(v -> MediaPreviewFragment.newInstance(media).show(getActivity().getFragmentManager(), "ShowPicFragment"));
        // For non-external data the unit spinners and the fuel, vehicle and state pickers are
        // shown; for external data they are replaced by text views that only display values.
        if (dataSource != EXTERNAL_DATA_SOURCE) {
            // updating views visibility
            odometerSpinner.setVisibility(View.VISIBLE);
            odometerUnitLabel.setVisibility(View.GONE);
            costUnitLabel.setVisibility(View.VISIBLE);
            volumeUnitLabel.setVisibility(View.VISIBLE);
            fuelLayout.setVisibility(View.VISIBLE);
            fuelText.setVisibility(View.GONE);
            vehicleLayout.setVisibility(View.VISIBLE);
            vehicleText.setVisibility(View.GONE);
            stateLayout.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.GONE);

        } else {
            // updating views visibility
            odometerSpinner.setVisibility(View.GONE);
            odometerUnitLabel.setVisibility(View.VISIBLE);
            costSpinner.setVisibility(View.GONE);
            costUnitLabel.setVisibility(View.VISIBLE);
            volumeSpinner.setVisibility(View.GONE);
            volumeUnitLabel.setVisibility(View.VISIBLE);
            fuelLayout.setVisibility(View.GONE);
            fuelText.setVisibility(View.VISIBLE);
            vehicleLayout.setVisibility(View.GONE);
            vehicleText.setVisibility(View.VISIBLE);
            stateLayout.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);

        }
        // State detection runs only for new documents, so an edited record keeps its saved state.
        if (actionType == ActionType.CREATE_NEW)
            runStateDetection();
        return view;
    }

    // The lookup runs on a background thread; the selection is posted back to the spinner
    private void runStateDetection() {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                selectStateFromLocation();
            }
        });
        myThread.start();
    }

    /**
     * Reads the device GPS, asks the geocoder for one address, and compares its admin area with
     * each state's name. With no match the index stays 0. Failures inside the try, such as the
     * NoSuchElementException from next() on an empty result, are caught and printed, leaving the
     * spinner unchanged.
     */
    private void selectStateFromLocation() {
        Double lat = getAppState().getEitherDeviceGps().getLatitude();
        Double lon = getAppState().getEitherDeviceGps().getLongitude();
        LatLng latLng = new LatLng(lat, lon);
        double lat2 = latLng.latitude;
        double lang2 = latLng.longitude;
        // Locale.US makes the returned admin area names comparable with the English state names.
        Geocoder geocoder = new Geocoder(getAppContext(), Locale.US);
        try {
            List<Address> addresses = geocoder.getFromLocation(lat2, lang2, 1);
            Address address = addresses.iterator().next();
            String state = address.getAdminArea();
            List<IftaState> states = Arrays.asList(IftaState.values());
            int stateToSelect = 0;
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).getStateName().equals(state)) {
                    stateToSelect = i;
                    break;
                }
            }
            final int selection = stateToSelect;
            // The selection is posted because this method runs on a worker thread and the spinner
            // may only be changed on the UI thread; its listener then sets iftaState and the
            // units.
            stateSpinner.post(() -> stateSpinner.setSelection(selection));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives each spinner an adapter over the enum values and a listener that copies the chosen
     * value into the matching field, so saveDocument reads fields instead of views.
     */
    private void setupSpinners() {
        // The picker is built when the field is tapped and then shown anchored to the tapped view.
        dateTimeField.setOnClickListener(view -> {
            showDateTimePicker(dateTimeField);
            timePicker.show(view);
        });
        updateDateTimeField();

        IftaStateAdapter stateAdapter = new IftaStateAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, IftaState.values());
        stateAdapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                iftaState = (IftaState) parent.getSelectedItem();
                // Changing the state also switches hints, unit labels and unit spinners through
                // updateStateAndUnits.
                updateStateAndUnits();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        FuelTypeAdapter fuelTypeAdapter = new FuelTypeAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, FuelType.values());
        fuelTypeAdapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        fuelSpinner.setAdapter(fuelTypeAdapter);
        fuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fuelType = (FuelType) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only a new document preselects the default fuel type; an edited one is selected from the
        // record in populateExistingDocument.
        if (actionType == ActionType.CREATE_NEW) {
            fuelSpinner.setSelection(Arrays.asList(FuelType.values()).indexOf(fuelType));
        }

        FuelUnitsAdapter fuelUnitsAdapter = new FuelUnitsAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, FuelUnits.values());
        fuelUnitsAdapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        volumeSpinner.setAdapter(fuelUnitsAdapter);
        volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fuelUnits = (FuelUnits) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        MoneyUnitsAdapter moneyUnitsAdapter = new MoneyUnitsAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, MoneyUnits.values());
        moneyUnitsAdapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        costSpinner.setAdapter(moneyUnitsAdapter);
        costSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                moneyUnits = (MoneyUnits) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        OdometerUnitsAdapter odometerUnitsAdapter = new OdometerUnitsAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, OdometerUnits.values());
        odometerUnitsAdapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        odometerSpinner.setAdapter(odometerUnitsAdapter);
        odometerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                odometerUnits = (OdometerUnits) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        DocumentTypeAdapter documentTypeAdapter = new DocumentTypeAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, documentTypes);
        documentTypeAdapter.setDropDownResource(R.layout.fuel_spinner_dropdown_item);
        // Called before the adapter is set so the groups are correct before any selection arrives;
        // the visibility reads only isFuelReceipt.
        updateFieldVisibility();
        documentTypeSpinner.setAdapter(documentTypeAdapter);
        documentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes documentTypes, the filtered list the adapter was built
                // from, not DocumentType.values().
                documentType = documentTypes.get(position);
                updateFieldVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch go on to the field, so focus and text entry still work
        // after the background is reset.
        v.setBackgroundResource(R.drawable.edit_text_style);
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the asset load with interruption so it does not publish into a destroyed view,
        // and unregisters the sync receiver.
        assetLoadTask.cancel(true);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * The vehicle's name is what the autocomplete field shows and matches on.
     */
    private void updateVehicleText() {
        // Shows an empty field when no asset is selected.
        vehicleNameField.setText(selectedAsset == null ? "" : selectedAsset.getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer and the receiver are registered here and released in onPause, so the form
        // reacts to record changes and sync results only while visible.
        documentLoader.register();

        IntentFilter filter = new IntentFilter();
        // These four sync actions are the ones handled by syncReceiver; the starting action is
        // received but ignored.
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        documentLoader.unregister();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delete confirmation dialog reports back here through its target fragment and request
        // code.
        switch (requestCode) {
            case REQUESTCODE_DELETE_DAILY_DOCUMENT:

                // On confirmation the record is marked DELETING and the rest state is written
                // through the repository, then the screen closes; any other result leaves the
                // record as it was.
                if (resultCode == Activity.RESULT_OK) {
                    dailyDocument.setRestState(RestState.DELETING);
                    dailyDocumentProvider.updateRestState(dailyDocument);
                    getActivity().finish();
                }

                break;
            default:
                // Other request codes go to the base implementation.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the title and delete button for the action and, when editing, fills the form from
     * dailyDocument. It runs once from onCreateView and again from onValueChanged when the record
     * changes elsewhere.
     */
    private void setupTitleAndButtons() {
        String titleStr;
        if (actionType == ActionType.CREATE_NEW) {

            titleStr = isFuelReceipt ? getAppContext().getString(R.string.add_new_fuel_receipt) : getAppContext().getString(R.string.add_new_document);
            getActivity().setTitle(titleStr);

            deleteButton.setVisibility(View.GONE);
            if (isFuelReceipt) {
                // Takes the latest sticky vehicle bus data and converts its odometer from
                // kilometres to miles for a US state, at 0.621371192 miles per kilometre, so 100
                // km becomes about 62.14.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                Double odometerKm = vbusData.getOdometerKm();
                if (odometerKm != null && iftaState.getCountry() == Country.USA) {
                    odometerKm = odometerKm * 0.621371192;
                }
            }
        } else {

            titleStr = isFuelReceipt ? getAppContext().getString(R.string.edit_fuel_receipt) : getAppContext().getString(R.string.edit_document);
            getActivity().setTitle(titleStr);

            deleteButton.setVisibility(View.VISIBLE);

            if (dailyDocument != null) {
                referenceNoField.setText(dailyDocument.getReferenceNumber());
                noteField.setText(dailyDocument.getNote());
                documentType = dailyDocument.getDocumentType();
                // Keeps the current media when the record has none, otherwise shows its first
                // media item.
                media = dailyDocument.getMedia().isEmpty() ? media : dailyDocument.getMedia().get(0);
            }


            // Generic documents show their saved type in the spinner; fuel receipts hide that
            // spinner.
            if (!isFuelReceipt)
                documentTypeSpinner.setSelection(documentTypes.indexOf(documentType));

            updateFieldVisibility();

            // Fills the fuel fields; that method returns at once unless this is a fuel receipt
            // being edited.
            populateExistingDocument();
        }
        // The read-only fuel text is set for every mode, though it is visible only for external
        // data.
        fuelText.setText(fuelType.getLabel());
        if (media != null) {
            // The preview is decoded only when there is media to show.
            updateImagePreview();
        }
    }

    /**
     * Builds a date-time picker whose result is written into the tapped field and into dateTime.
     */
    private void showDateTimePicker(View v) {
        Calendar startDate = Calendar.getInstance();

        Calendar minDate = Calendar.getInstance();
        // Calendar months are zero-based, so this is January 1 of that year.
        minDate.set(1980, 0, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(2070, 11, 31);

        timePicker = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                ((EditText) v).setText(formatDate(date));
                // dateTime is what saveDocument stores, so the text and the stored value come from
                // the same picked Date.
                dateTime = new DateTime(date.getTime());
            }
        })
                .setLayoutRes(R.layout.pickerview_date_time, new TimePickerLayoutListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                        TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData passes the wheel values to onTimeSelect before the
                                // picker is dismissed; cancel only dismisses, leaving dateTime
                                // unchanged.
                                timePicker.returnData();
                                timePicker.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timePicker.dismiss();
                            }
                        });
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, true})
                .setLabel("", "", "", "", "", "")
                .setDividerColor(getResources().getColor(R.color.list_view_divider))
                .setTextColorCenter(getResources().getColor(R.color.dvir_afb9c2_day_7a8b99_night))
                .setTextColorOut(getResources().getColor(R.color.dvir_4c5c6c_day_afb9c2_night))
                .setItemsVisibleCount(20)
                .setDate(startDate)
                .setRangDate(minDate, startDate)
                .setSelectedIndex(0)
                .setCyclic(true)
                .setOutSideCancelable(false)
                .build();
        timePicker.show(false);
    }

    /**
     * Formats with a 12-hour clock and an AM/PM marker using the default locale, matching the
     * pattern used in updateDateTimeField.
     */
    private String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

        return format.format(date);
    }

    private void updateDateTimeField() {
        // A time at or before the epoch is shown as an empty field; otherwise the same 12-hour
        // pattern as formatDate is used.
        if (dateTime.getMillis() > 0) {
            dateTimeField.setText(dateTime.toString("MM/dd/yyyy hh:mm a"));
        } else {
            dateTimeField.setText("");
        }

    }

    /**
     * Reads the EXIF rotation first, then decodes a scaled bitmap and rotates it by that amount so
     * the preview appears upright.
     */
    private void updateImagePreview() {
        int orientation = MediaUtils.getExifRotation(media);
        Bitmap bitmap = MediaUtils.decodeScaledForUpload(media);
        bitmap = MediaUtils.rotateBitmap(bitmap, orientation);
        documentImage.setImageBitmap(bitmap);
    }

    /**
     * Applies the chosen state's country to the label, hints and units; it runs from the state
     * spinner listener and from populateExistingDocument.
     */
    private void updateStateAndUnits() {
        Country currentCountry = iftaState.getCountry();

        // The read-only state text shows the state name followed by the constant's name in
        // parentheses.
        stateText.setText(iftaState.getStateName() + " (" + iftaState.toString() + ")");

        //updating volume hint and unit spinners
        gallonsField.setHint(currentCountry == Country.Canada ?
                R.string.dd_liter_hint :
                R.string.dd_gallons_hint);

        // update units only for local data
        if (dataSource == LOCAL_DATA_SOURCE) {
            if (currentCountry == Country.USA) {
                odometerSpinner.setSelection(0);
                fuelUnits = FuelUnits.Gallon;
                moneyUnits = MoneyUnits.USD;
                odometerUnitLabel.setText("mi");
            } else if (currentCountry == Country.Canada) {
                odometerSpinner.setSelection(1);
                fuelUnits = FuelUnits.Litre;
                moneyUnits = MoneyUnits.CAD;
                odometerUnitLabel.setText("km");
            }
        } else if (dataSource == EXTERNAL_DATA_SOURCE)
            noteField.setEnabled(false);

        // Volume and cost units follow the country for every data source: USA selects position 0
        // with gal and USD, any other country position 1 with L and CAD.
        if (currentCountry == Country.USA) {
            volumeSpinner.setSelection(0);
            volumeUnitLabel.setText("gal");
            costUnitLabel.setText("USD");
            costSpinner.setSelection(0);
        } else {
            volumeSpinner.setSelection(1);
            volumeUnitLabel.setText("L");
            costUnitLabel.setText("CAD");
            costSpinner.setSelection(1);
        }
    }

    /**
     * Document types offered in the type spinner, built in onAttach without PDF and FUEL_RECEIPT;
     * spinner positions index into it.
     */
    private List<DocumentType> documentTypes;

    private void updateFieldVisibility() {
        // Every fuel-specific group is shown only for fuel receipts; the city group is hidden in
        // both cases.
        dateTimeGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        cityGroup.setVisibility(isFuelReceipt ? View.GONE : View.GONE);
        stateGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        vehicleGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        fuelGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        gallonsGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        costGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
        odometerGroup.setVisibility(isFuelReceipt ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the fuel fields of an edited fuel receipt from the record, converting its stored
     * litres, kilometres and signed cost back into the units shown for the state's country.
     */
    private void populateExistingDocument() {
        if (!isFuelReceipt || actionType != ActionType.MODIFY_EXITING) {
            return;
        }
        if (dailyDocument != null) {
            //populating fields
            cityField.setText(dailyDocument.getCity());
            if (dailyDocument.getDateTime() != null) {
                dateTime = dailyDocument.getDateTime();
                updateDateTimeField();
            }
            if (dailyDocument.getState() != null) {
                iftaState = dailyDocument.getState();
                // The state is selected in the spinner by its index among all state constants,
                // which is the order the state adapter was built with.
                stateSpinner.setSelection(Arrays.asList(IftaState.values()).indexOf(iftaState));
            }
            IAsset selectedVehicle = assetRepository.getAssetById(dailyDocument.getVehicleAssetId());
            if (selectedVehicle != null) {
                selectedAsset = selectedVehicle;
            }
        }

        // Units are set from the restored state before the volume and odometer are converted, so
        // labels match the values written below.
        updateStateAndUnits();

        if (useVehicleSpinner) {
            // The vehicle spinner can be selected only once the asset list has loaded; if the load
            // is still running, onPostExecute makes the selection.
            if (assetLoadTask != null && assetLoadTask.getStatus() == AsyncTask.Status.FINISHED)
                selectVehicleSpinner();
        } else {
            vehicleNameField.setText(selectedAsset == null ? "" : selectedAsset.getName());
        }

        if (dailyDocument != null) {
            if (dailyDocument.getFuelType() != null) {
                fuelType = dailyDocument.getFuelType();
                fuelSpinner.setSelection(Arrays.asList(FuelType.values()).indexOf(fuelType));
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            double liters = dailyDocument.getLiters() == null ? 0D : dailyDocument.getLiters();
            // Volume is stored in litres. A Canadian state shows litres as-is, any other converts
            // to gallons, both with two decimals.
            gallonsField.setText(dailyDocument.getState().getCountry() == Country.Canada ?
                    decimalFormat.format(liters) :
                    decimalFormat.format(DeviceUtils.convertVolume(liters, FuelUnits.Litre, FuelUnits.Gallon)));

            double odometerKm = dailyDocument.getOdometerKm() == null ? 0D : dailyDocument.getOdometerKm();
            // For a US state the stored kilometres are divided by 1.609344 and rounded, so 160934
            // km shows as 100000 miles; other states show kilometres.
            double odometerMiles = iftaState.getCountry() == Country.USA ?
                    odometerKm / 1.609344D :
                    odometerKm;
            odometerField.setText(String.valueOf(Math.round(odometerMiles)));

            double cost = dailyDocument.getCost() == null ? 0D : dailyDocument.getCost();
            // The cost's sign encodes the currency, as getCost writes it: a positive cost selects
            // position 0, zero or negative selects position 1, and the field shows the absolute
            // value, so -45.5 shows as 45.50.
            if (cost > 0) {
                costSpinner.setSelection(0);
            } else
                costSpinner.setSelection(1);
            costField.setText(decimalFormat.format(Math.abs(cost)));
        }

        // update visibility of views
        if (dataSource == EXTERNAL_DATA_SOURCE) {
            gallonsField.setVisibility(View.GONE);
            gallonsText.setText(gallonsField.getText().toString());
            gallonsText.setVisibility(View.VISIBLE);
            odometerField.setVisibility(View.GONE);
            odometerText.setText(odometerField.getText().toString());
            odometerText.setVisibility(View.VISIBLE);
            costField.setVisibility(View.GONE);
            costText.setText(costField.getText().toString());
            costText.setVisibility(View.VISIBLE);
            dateTimeField.setVisibility(View.GONE);
            dateTimeText.setText(dateTimeField.getText().toString());
            dateTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the chosen vehicle in the spinner by its position in assetList, or the first entry
     * when nothing is chosen, and copies its name into the read-only vehicle text.
     */
    private void selectVehicleSpinner() {
        if (selectedAsset != null) {
            // indexOf compares with equals, so the asset must match an entry of the loaded vehicle
            // list.
            int selectedAssetPos = assetList.indexOf(selectedAsset);
            vehicleSpinner.setSelection(selectedAssetPos, true);
            vehicleText.setText(selectedAsset.getName());
        } else {
            vehicleSpinner.setSelection(0, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel closes the screen without saving.
        if (id == R.id.documentCancelBtn) {
            getActivity().finish();
        } else if (id == R.id.documentDeleteBtn) {
            // The confirmation is targeted at this fragment with REQUESTCODE_DELETE_DAILY_DOCUMENT
            // so its answer arrives in onActivityResult, where the delete is carried out.
            DialogFragment fragment = ConfirmDialog.newInstance(
                    isFuelReceipt ? getAppContext().getString(R.string.confirm_delete_fuel_receipt) : getAppContext().getString(R.string.confirm_delete_document),
                    null,
                    getAppContext().getString(R.string.yes),
                    getAppContext().getString(R.string.no),
                    null
            );
            fragment.setTargetFragment(this, REQUESTCODE_DELETE_DAILY_DOCUMENT);
            fragment.show(getFragmentManager(), "ConfirmDeleteDocumentDialog");
        } else if (id == R.id.saveDocumentBtn) {
            saveDocument();
        }
    }

    /**
     * Validates, copies the form into dailyDocument, marks it dirty, saves it and requests a sync.
     * The screen stays open with the progress bar shown until syncReceiver receives the sync
     * result and finishes the activity.
     */
    private void saveDocument() {
        // A missing document type stops the save with an error dialog and nothing is written.
        if (documentType == null) {
            ErrorDialog.newInstance(getAppContext().getString(R.string.error_required_document_type)).show(getFragmentManager(), "DriverDocumentError");
        } else {
            // For fuel receipts, failed validation returns before the progress bar is shown.
            if (isFuelReceipt && !validateFuelFields())
                return;
            saveProgress.setVisibility(View.VISIBLE);

            // A new document is created once, tied to the current user and to the local id of
            // today's driver daily; later saves reuse it.
            if (dailyDocument == null) {
                IHosAlgorithm hosAlgorithm = getHosAlgorithm();
                dailyDocument = new DriverDailyDocument();
                dailyDocument.setUserServerId(getUserPreferences().getUserServerId());
                dailyDocument.setDriverDailyId(hosAlgorithm.getDriverDaily(DateTime.now()).getLocalId());
            }

            // Common fields are written after the fuel checks, so a failed validation leaves
            // dailyDocument and its media list untouched and the progress bar hidden.
            dailyDocument.setDateTime(dateTime);
            dailyDocument.setDocumentType(documentType);
            dailyDocument.setReferenceNumber(referenceNoField.getText().toString());
            dailyDocument.setNote(noteField.getText().toString());

            // The media is attached only when creating, and the rotated image is written in the
            // background; an edited record keeps its existing media list.
            if (actionType == ActionType.CREATE_NEW) {
                dailyDocument.getMedia().add(media);
                MediaUtils.saveRotatedImageAsync(media, getAppContext());
            }

            if (isFuelReceipt) {
                dailyDocument.setCity(cityField.getText().toString());
                dailyDocument.setState(iftaState);
                // getSelectedAsset cannot be null here because validateFuelFields rejected that
                // case.
                dailyDocument.setVehicleAssetId(getSelectedAsset().getLocalId());
                dailyDocument.setFuelType(fuelType);
                // Stores litres, cost with a currency sign, and odometer in kilometres, whatever
                // units the form showed.
                dailyDocument.setLiters(getGallons());
                dailyDocument.setCost(getCost());
                dailyDocument.setOdometerKm(getOdometerInKm());
            }

            // DIRTY tells the sync that this record needs uploading.
            dailyDocument.setRestState(RestState.DIRTY);
            dailyDocumentProvider.save(dailyDocument);

            // The driver-event remark is written only for a new fuel receipt, so editing a receipt
            // does not log it again.
            if (isFuelReceipt && actionType == ActionType.CREATE_NEW) {
                saveFuelReceiptRemark();
            }

            // The incremental sync request leads to the broadcasts handled by syncReceiver.
            syncManager.requestDriverDailyDocumentSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        }
    }

    /**
     * Builds and logs a driver event describing a new fuel receipt's volume and cost, adding the
     * receipt time when it falls on a different log day than now.
     */
    private void saveFuelReceiptRemark() {
        String fuelReceiptRemarkNote = getAppContext().getString(R.string.dd_fuel_receipt_remark_note);
        // The volume is the field's raw text plus a unit word chosen by country, not the converted
        // litres.
        String gallons = gallonsField.getText() + " " + (iftaState.getCountry() == Country.USA ? "gallons" : "liters");
        double cost = getCost();
        // The sign from getCost chooses the currency label: a positive cost uses the USD label,
        // any other uses the absolute value with the CAD label, so a stored -45.5 becomes $45.5
        // followed by the CAD label.
        String costStr = "$" + (cost > 0 ? cost + MoneyUnits.USD.getLabel() : Math.abs(cost) + MoneyUnits.CAD.getLabel());
        String remark = String.format(fuelReceiptRemarkNote, gallons, costStr);
        // Log dates are compared through the HOS algorithm, so a receipt from another log day gets
        // its time appended.
        if (!getHosAlgorithm().toLogDate(dateTime).equals(getHosAlgorithm().toLogDate(DateTime.now()))) {
            remark += " on " + dateTime.toString("MM/dd/yyyy hh:mm a");
        }

        // The event is logged at the current time with the latest sticky vehicle bus data.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        new DriverEvent(getUserSession(), vbusData, remark, DateTime.now()).logDriverEvent();
    }

    /**
     * Returns the odometer in kilometres, converted from the unit currently chosen in the odometer
     * spinner; an empty field gives 0.
     */
    private double getOdometerInKm() {
        String odometerStr = odometerField.getText().toString();
        if (odometerStr.isEmpty()) {
            return 0;
        }
        double odometerKm;
        double odometer = Double.parseDouble(odometerStr);
        odometerKm = DeviceUtils.convertDistance(odometer, odometerUnits, OdometerUnits.KILOMETERS);
        return odometerKm;
    }

    /**
     * Returns litres despite its name. A US state treats the input as gallons and multiplies by
     * 3.78541178 litres per US gallon, so 10 becomes about 37.85; any other country takes the
     * input as litres. An empty field gives 0.
     */
    private double getGallons() {
        String gallonsStr = gallonsField.getText().toString();
        if (gallonsStr.isEmpty())
            return 0;
        return iftaState.getCountry() == Country.USA ? Double.parseDouble(gallonsStr) * 3.78541178D : Double.parseDouble(gallonsStr);
    }

    /**
     * Encodes the currency in the sign: a US state stores the absolute value, any other state
     * stores it negated, so 45.5 entered for a Canadian state becomes -45.5. Callers in
     * saveDocument run only after validateFuelFields has rejected an empty cost.
     */
    private double getCost() {
        double cost = Double.parseDouble(costField.getText().toString());
        return iftaState.getCountry() == Country.USA ? Math.abs(cost) : 0D - Math.abs(cost);
    }

    /**
     * With the spinner the selection is already an asset; with the autocomplete field the trimmed
     * typed name is looked up as a vehicle, so an unmatched name gives null.
     */
    private IAsset getSelectedAsset() {
        if (useVehicleSpinner) {
            return selectedAsset;
        } else {
            String selectedVehicle = vehicleNameField.getText().toString().trim();
            return assetRepository.getAssetByNameAndType(selectedVehicle, AssetType.Vehicle);
        }
    }

    /**
     * Checks the vehicle, then the volume, then the cost, and reports only the first failure: a
     * dialog for the vehicle, an inline error with focus for an empty field. Only emptiness is
     * checked, not the number format.
     */
    private boolean validateFuelFields() {
        IAsset selectedAsset = getSelectedAsset();
        boolean isValid = false;
        if (selectedAsset == null) {
            ErrorDialog.newInstance(getAppContext().getString(R.string.error_no_vehicle_selected)).show(getFragmentManager(), "NoSelectedVehicle");
        } else {
            if (gallonsField.getText().toString().isEmpty()) {
                // The error message is formatted with the field's hint, which updateStateAndUnits
                // sets for the volume field.
                gallonsField.setError(String.format(getAppContext().getString(R.string.error_required_fields), gallonsField.getHint()));
                gallonsField.requestFocus();
            } else if (costField.getText().toString().isEmpty()) {
                costField.setError(String.format(getAppContext().getString(R.string.error_required_fields), costField.getHint()));
                costField.requestFocus();
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Handles the sync broadcasts registered in onResume: completion hides the progress bar, shows
     * a success toast and closes the screen, while cancellation and timeout do the same with a
     * failure toast. The starting action changes nothing.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    break;
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                    saveProgress.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "upload successful", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    break;
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    saveProgress.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "upload failed", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * Called by documentLoader when the record changes elsewhere: reloads it by id, warns the user
     * with a dialog, and reruns setupTitleAndButtons so the form shows the new values.
     */
    @Override
    public void onValueChanged(long modelId, long newValue) {
        dailyDocument = dailyDocumentProvider.findById(modelId);
        InfoDialog infoDialog = InfoDialog.newInstance(
                getAppContext().getString(R.string.warning_driver_document_updated_title),
                getAppContext().getString(R.string.warning_driver_document_updated_message),
                getAppContext().getString(R.string.ok),
                null);
        infoDialog.show(getFragmentManager(), null);
        setupTitleAndButtons();
    }

    /**
     * Loads all of the user's assets in the background and keeps only vehicles for the vehicle
     * adapter.
     */
    private class AssetLoadTask extends AsyncTask<Void, Integer, List<IAsset>> {
        protected List<IAsset> doInBackground(Void... voids) {
            List<IAsset> vehicles = new ArrayList<>();
            List<IAsset> assets = new ArrayList<>();

            // lastCount detects a page that added nothing, so the loop cannot spin forever when
            // fewer assets arrive than assetCount promised.
            long lastCount = 0;
            publishProgress(0);

            // load assets in pages of 250 until all are loaded or no more arrive
            while (assets.size() < assetCount) {
                assets.addAll(assetRepository.findAssets(250, assets.size(), getUserSession().getSetIds()));
                publishProgress(assets.size());

                // A cancel from onDestroy stops paging after the current page.
                if (isCancelled())
                    break;

                if (assets.size() != lastCount)
                    lastCount = assets.size();
                else
                    break;
            }

            // assetCount covers every asset type, so the returned vehicle list can be shorter than
            // the count.
            for (IAsset asset : assets) {
                switch (asset.getAssetType()) {
                    case Vehicle:
                        vehicles.add(asset);
                        break;
                    default:
                        break;
                }
            }
            return vehicles;
        }

        /**
         * Runs on the UI thread: refills the adapter's list in place, then either selects the
         * chosen vehicle in the spinner or refreshes the autocomplete suggestions.
         */
        protected void onPostExecute(List<IAsset> assets) {
            super.onPostExecute(assets);
            assetList.clear();
            assetList.addAll(assets);
            assetAdapter.notifyDataSetChanged();

            if (useVehicleSpinner)
                selectVehicleSpinner();
            else
                assetAdapter.refreshDropDown();
        }
    }

    /**
     * The two modes chosen by newInstance from the document id: creating a document from new
     * media, or modifying a saved one.
     */
    public enum ActionType {CREATE_NEW, MODIFY_EXITING}
}
