/*
 * Drives the screen for working one work order: it shows order and job site details, tracks
 * check-in and check-out through WorkOrderCheckInManager, collects customer and worker signatures,
 * photos and a report, and closes the order. Child activities and dialogs report back through
 * onActivityResult, keyed by the REQ_ constants, and several branches update the shared workOrder
 * field and write it through workOrderRepo. A Handler loop redraws the elapsed time every 500 ms
 * while checked in. Outside changes arrive through a ModelObserver, registered only between
 * onResume and onPause, and through a CursorLoader on the same row, both of which reload workOrder
 * and repopulate the views.
 */
package com.solnonia.hvat.workorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IUserPreference;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaMessage;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class WorkOrderCheckInFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, Handler.Callback, ModelObserver.Listener {

    private static final String logTag = "f";
    /**
     * These are the request codes that onActivityResult switches on to tell which child activity
     * or dialog is reporting; the dialogs receive them through setTargetFragment.
     */
    private static final int REQ_CUSTOMER_SIG = 1;
    private static final int REQ_WORKER_SIG = 2;
    private static final int REQ_CHECK_OUT_AND_CONTINUE = 3;
    private static final int REQ_CLOSE_WORK_ORDER = 4;
    private static final int REQ_CONFIRM_CHECK_OUT = 5;
    private static final int REQ_ADD_REPORT = 6;
    private static final int REQ_EDIT_REPORT = 7;
    private static final int REQ_CAMERA = 8;
    /**
     * The Duration at which the timers update.
     */
    private static final Duration refreshInterval = Duration.millis(500L);

    private WorkOrderCheckInManager timeTracker;
    /**
     * This is the order shown on screen. The confirm-check-out result, onValueChanged and a newer
     * loader row all replace it with a fresh copy, so code must read the field each time rather
     * than keep its own reference.
     */
    private WorkOrder workOrder;
    private ModelObserver<WorkOrder> workOrderObserver;
    private JobSiteDao jobSiteRepo;
    private SyncManager syncManager;
    /**
     * This holds the encoded worker signature string. Once it is non-null, refreshSignatures
     * decodes it directly instead of looking it up in the user preferences.
     */
    private String workerSignature;
    private TextView statusText;
    private Button checkInButton;
    private TextView checkInTime;
    private Button checkOutButton;
    private Button closeButton;
    private TextView timeWorkedText;
    private TextView imageCountText;
    /**
     * This is the output location of the photo being taken. launchCamera sets it before the camera
     * starts, and it is read when REQ_CAMERA returns. It is also kept in the saved state so it
     * survives recreation while the camera is open.
     */
    private Uri mediaUri;
    private LinearLayout customFieldContainer;
    private TextView requestedStartText;
    private TextView jobSiteNameText;
    private TextView jobSiteNoteText;
    private TextView addressText;
    private TextView workOrderIdText;
    private TextView taskDescriptionText;
    private ImageView signatureImage;
    private ImageView workerSignatureImage;
    private UserPreferenceProvider userPreferenceRepo;
    private WorkOrderDbAdapter workOrderRepo;

    /**
     * The handler is created with this fragment as its callback, so every message lands in
     * handleMessage on the looper of the thread that constructs the fragment.
     */
    private Handler refreshHandler = new Handler(this);

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The only loader, id 0, is built as a CursorLoader in onCreateLoader, so the data is
        // always a Cursor.
        handleLoadedCursor(loader, (Cursor) data);
    }

    public static WorkOrderCheckInFragment newInstance(long workOrderId) {
        Bundle args = new Bundle();
        args.putLong("ARG_WORK_ORDER_ID", workOrderId);
        WorkOrderCheckInFragment fragment = new WorkOrderCheckInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Dependencies and the work order are resolved here, before onCreateView, because both the
        // view setup and the loader query read workOrder.
        timeTracker = getApplicationComponent().getWorkOrderCheckInManager();
        jobSiteRepo = getApplicationComponent().getJobSiteDao();
        syncManager = getApplicationComponent().getSyncManager();
        userPreferenceRepo = getApplicationComponent().getUserPreferenceProvider();
        workOrderRepo = getApplicationComponent().getWorkOrderDbAdapter();

        long workOrderId = getArguments().getLong("ARG_WORK_ORDER_ID");
        workOrder = (WorkOrder) workOrderRepo.findById(workOrderId);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as workOrder and mediaUri across configuration
        // changes; the bundle restore below covers a freshly created instance.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable("ARG_MEDIA_URI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layout.workorder_check_in, container, false);
        // The observer is tied to the work order loaded in onAttach and is registered only later,
        // in onResume.
        workOrderObserver = new ModelObserver<>(getAppContext().getContentResolver(), workOrderRepo, workOrder, this);

        //field lists
        customFieldContainer = (LinearLayout) rootView.findViewById(AppResources.ViewIds.customFieldContainer);
        requestedStartText = (TextView) rootView.findViewById(AppResources.ViewIds.requestedStartTime);
        jobSiteNameText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderJobSiteName);
        jobSiteNoteText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderJobSiteNote);
        signatureImage = (ImageView) rootView.findViewById(AppResources.ViewIds.signatureIV);
        workerSignatureImage = (ImageView) rootView.findViewById(AppResources.ViewIds.workerSignatureIV);
        addressText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderAddress);
        workOrderIdText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderId);
        taskDescriptionText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderTaskDescription);
        View changeSignatureButton = rootView.findViewById(AppResources.ViewIds.changeSignatureBtn);
        View changeWorkerSignatureButton = rootView.findViewById(AppResources.ViewIds.changeWorkerSignatureBtn);

        rootView.findViewById(AppResources.ViewIds.workOrderAddReportBtn).setOnClickListener(view -> showReport());
        rootView.findViewById(AppResources.ViewIds.btnCamera).setOnClickListener(view -> {
            // When camera permission is missing, it is requested first, and the camera starts only
            // from the granted callback; a denial leaves the screen unchanged.
            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Camera)) {
                launchCamera();
            } else {
                PermissionRequester pr = new PermissionRequester(getActivity());
                pr.requestPermissions(new PermissionGroup[]{PermissionGroup.Camera}, 0, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(int requestCode, List<PermissionGroup> groups) {
                        launchCamera();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<PermissionGroup> groups) {
                    }
                });
            }
        });
        imageCountText = (TextView) rootView.findViewById(AppResources.ViewIds.txtImageCount);
        closeButton = (Button) rootView.findViewById(AppResources.ViewIds.workOrderCloseBtn);
        // Closing is blocked with an error when the order needs a customer signature and none is
        // saved. Otherwise a confirmation showing the elapsed time appears, and only its OK button
        // reports back, which leads to completeClose.
        closeButton.setOnClickListener(view -> {
            // check for a customer's signature
            if (workOrder.isSignatureRequired() && workOrder.getSignatureFilename() == null) {
                ErrorDialog.newInstance(getString(AppResources.StringResources.error_required_work_order_customer_signature)).show(getFragmentManager(), null);
                return;
            }

            CloseConfirmationDialog confirm = CloseConfirmationDialog.newInstance(timeTracker.getElapsedDuration(workOrder));
            confirm.setTargetFragment(this, REQ_CLOSE_WORK_ORDER);
            confirm.show(getFragmentManager(), "ConfirmActionClose");
        });
        // This call must come after closeButton is found, because refreshSignatures inside it
        // enables or disables that button.
        populateWorkOrderDetails();

        statusText = (TextView) rootView.findViewById(AppResources.ViewIds.workOrderStatus);
        checkInButton = (Button) rootView.findViewById(AppResources.ViewIds.checkInButton);
        checkInButton.setOnClickListener(checkInClickListener);
        checkInTime = (TextView) rootView.findViewById(AppResources.ViewIds.checkInTime);
        checkOutButton = (Button) rootView.findViewById(AppResources.ViewIds.checkOutButton);
        checkOutButton.setOnClickListener(checkOutClickListener);
        timeWorkedText = (TextView) rootView.findViewById(AppResources.ViewIds.timeWorkedTV);
        // The time is set once here so the text is correct before the first refresh message, which
        // arrives 500 ms after startTimer.
        timeWorkedText.setText(TimeUtils.formatDurationWords(timeTracker.getElapsedDuration(workOrder)));

        // Both buttons open the same SignatureActivity; the request code alone decides whether the
        // result is saved on the work order or as the worker's preference.
        changeSignatureButton.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), SignatureActivity.class), REQ_CUSTOMER_SIG));

        changeWorkerSignatureButton.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), SignatureActivity.class), REQ_WORKER_SIG));

        updateStatus();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The photo location is saved so an in-progress photo can still be attached if the
        // fragment is recreated before the camera returns.
        outState.putParcelable("ARG_MEDIA_URI", mediaUri);
    }

    @Override
    public void onResume() {
        super.onResume();

        workOrderObserver.register();
        // The inner else belongs to the isCheckedIn test. An open order therefore always gets
        // either the running timer or the checked-out button state, while a closed order only has
        // its close button disabled.
        if (workOrder.getStatus() != WorkOrder.WorkOrderStatus.CLOSED)
            if (timeTracker.isCheckedIn(workOrder))
                startTimer();
            else
                stopTimer();
        else {
            closeButton.setEnabled(false);
        }
        // The count is refreshed on every resume because activity results, such as a new photo
        // from REQ_CAMERA, are delivered before onResume runs.
        updateImageCount();
    }

    @Override
    public void onPause() {
        super.onPause();

        workOrderObserver.unregister();
        // Removing pending messages stops the time loop while the screen is not visible; onResume
        // restarts it if the order is still checked in.
        refreshHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CUSTOMER_SIG:
                if (resultCode == Activity.RESULT_OK) {
                    String sigData = data.getExtras().getString("EXTRA_SIGNATURE_RESULT_KEY");
                    // The signature arrives as an encoded string, which DeviceUtils turns into a
                    // Bitmap before the work order stores it.
                    Bitmap signature = DeviceUtils.decodeSignature(sigData);

                    workOrder.saveSignature(signature);

                    // The order is marked DIRTY before update2 writes it, as in the other branches
                    // that change the order's content.
                    workOrder.setRestState(RestState.DIRTY);
                    workOrderRepo.update2(workOrder);

                    refreshSignatures();
                }
                return;
            case REQ_WORKER_SIG:
                if (resultCode == Activity.RESULT_OK) {
                    workerSignature = data.getExtras().getString("EXTRA_SIGNATURE_RESULT_KEY");

                    if (workerSignature != null) {
                        // The worker signature is stored as a preference of the work order's user
                        // rather than on the order, and a user preference sync is then requested.
                        userPreferenceRepo.setStringPreference(
                                workOrder.getUserServerId(),
                                getString(AppResources.StringResources.key_prefs_driver_signature),
                                workerSignature);

                        syncManager.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                        // Because workerSignature is now non-null, refreshSignatures decodes this
                        // new value instead of reading the stored preference.
                        refreshSignatures();
                    }
                }
                return;
            case REQ_CHECK_OUT_AND_CONTINUE:
                if (resultCode == Activity.RESULT_OK) {
                    // This branch is reached only after the user accepts the already-checked-in
                    // warning. The order currently checked in is checked out first, then this one
                    // is checked in.
                    WorkOrder currentWorkOrder = timeTracker.getCurrentWorkOrder();
                    timeTracker.checkOut(currentWorkOrder);
                    checkIn(getUserPreferences());
                }
                return;
            case REQ_CLOSE_WORK_ORDER:
                // No result code is checked here. CloseConfirmationDialog calls back only from its
                // OK button, so a cancel never reaches this branch.
                completeClose();
                return;
            case REQ_CONFIRM_CHECK_OUT: {
                // The order is reloaded by the id that CheckOutConfirmationDialog put into the
                // result, so the check-out works on the stored copy; 0 is used if the extra is
                // absent.
                long workOrderId = data.getLongExtra("workOrderId", 0L);
                workOrder = (WorkOrder) workOrderRepo.findById(workOrderId);
                timeTracker.checkOut(workOrder);
                stopTimer();
                return;
            }
            case REQ_ADD_REPORT:
                // The returned intent is checked for null before its mediaMessage is read. A
                // non-OK result leaves the order unchanged.
                if (data != null) {
                    MediaMessage msg = (MediaMessage) data.getExtras().get("mediaMessage");

                    if (resultCode == Activity.RESULT_OK) {
                        workOrder.setComment(msg.getMessage());
                        workOrder.setMedia(msg.getMedia());
                        workOrder.setRestState(RestState.DIRTY);
                        workOrderRepo.update2(workOrder);
                    }
                }
                break;
            case REQ_EDIT_REPORT:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the comment is replaced, taken from EXTRA_CLOSE_REPORT.
                    workOrder.setComment(data.getStringExtra("EXTRA_CLOSE_REPORT"));

                    workOrderRepo.update2(workOrder);
                }
                break;
            case REQ_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    Media image = new Media();
                    image.setModelReferenceId(workOrder.getLocalId());
                    // This relies on mediaUri, set by launchCamera or restored in onCreate, to
                    // locate the captured file.
                    image.setPath(mediaUri.getPath());

                    workOrder.getMedia().add(image);
                    // The image is added to the order's media list and handed to
                    // saveRotatedImageAsync; the order is then marked DIRTY and written.
                    MediaUtils.saveRotatedImageAsync(image, getAppContext());
                    workOrder.setRestState(RestState.DIRTY);
                    workOrderRepo.update2(workOrder);
                } else {
                    Activity activity = getActivity();
                    int messageResId;
                    // RESULT_CANCELED gets the canceled message, and any other non-OK code is
                    // reported as a failure.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        messageResId = AppResources.StringResources.image_capture_canceled;
                    } else {
                        messageResId = AppResources.StringResources.image_capture_failed;
                    }
                    Toast.makeText(activity, getString(messageResId), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * If an order is already checked in, a confirmation is shown whose acceptance arrives as
     * REQ_CHECK_OUT_AND_CONTINUE. Otherwise this order is checked in straight away.
     */
    private View.OnClickListener checkInClickListener = view -> {
        WorkOrder current = timeTracker.getCurrentWorkOrder();

        // warn if a work order is already checked in
        if (current != null) {
            String warningMessage = getString(AppResources.StringResources.warning_already_checked_in_message);

            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(AppResources.StringResources.already_checked_in), warningMessage, null);

            dialog.setTargetFragment(this, REQ_CHECK_OUT_AND_CONTINUE);
            dialog.show(getFragmentManager(), null);
            //no need to check in
            return;
        }
        checkIn(getUserPreferences());
    };

    private View.OnClickListener checkOutClickListener = view -> {
        // The elapsed time is captured when the button is pressed and shown in the dialog. The
        // dialog returns the order's local id so the REQ_CONFIRM_CHECK_OUT branch can reload it.
        Duration timeWorkedDuration = timeTracker.getElapsedDuration(workOrder);
        DialogFragment confirmationDialog = CheckOutConfirmationDialog.newInstance(workOrder.getLocalId(), timeWorkedDuration);
        confirmationDialog.setTargetFragment(this, REQ_CONFIRM_CHECK_OUT);
        confirmationDialog.show(getFragmentManager(), "ConfirmationCheckOutDialog");
    };

    /**
     * Populate the LinearLayout with the custom fields of the work order.
     */
    private void populateCustomFields(LinearLayout ll) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        // The container is cleared first so repeated calls after an update do not duplicate rows.
        // Each remaining entry becomes one inflated row; for example, key Gate code with value
        // 4411 shows the label "Gate code:" and the value 4411.
        ll.removeAllViews();
        for (Map.Entry<String, String> entry : workOrder.getFieldMap().entrySet()) {
            //ignore fields whose key starts with "__"
            if (entry.getKey().startsWith("__")) {
                continue;
            }
            LinearLayout fieldBox = (LinearLayout) li.inflate(AppResources.Layout.workorder_field_template, ll, false);
            ll.addView(fieldBox);

            TextView fieldName = (TextView) fieldBox.findViewById(AppResources.ViewIds.fieldName);
            fieldName.setText(entry.getKey() + ":");

            TextView fieldContent = (TextView) fieldBox.findViewById(AppResources.ViewIds.fieldValue);
            fieldContent.setText(entry.getValue());

        }
    }

    private void populateWorkOrderDetails() {
        JobSite js = (JobSite) jobSiteRepo.findById(workOrder.getJobSiteId());
        // The server id is zero-padded to nine digits, so 4217 is shown as WO-000004217.
        workOrderIdText.setText(String.format(Locale.getDefault(), "WO-%09d", workOrder.getServerId()));
        addressText.setText(js.getFullAddress());
        jobSiteNameText.setText(js.getName());
        jobSiteNoteText.setText(js.getNote());
        taskDescriptionText.setText(workOrder.getDescription());
        // The requested start is converted to the device's default time zone before it is
        // displayed.
        AddOrEditWorkOrderFragment.displayDate(requestedStartText, workOrder.getRequestedStartTime()
                .toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())));
        if (!workOrder.getFieldMap().isEmpty()) {
            populateCustomFields(customFieldContainer);
        }
        refreshSignatures();
    }

    /**
     * Refresh the current signatures images.
     */
    private void refreshSignatures() {
        updateCloseButtonState();
        //customer
        if (workOrder.getSignatureFilename() != null) {
            signatureImage.setImageBitmap(workOrder.getSignatureBitmap());
        }
        //worker
        if (workerSignature == null) {
            // The preference is read only while no signature is held. When the preference is
            // missing, a null bitmap is passed, which clears the image.
            IUserPreference pref = userPreferenceRepo.findPreference(workOrder.getUserServerId(),
                    getString(AppResources.StringResources.key_prefs_driver_signature));
            workerSignature = pref == null ? null : pref.getValue();
            Bitmap wb = workerSignature != null ? DeviceUtils.decodeSignature(workerSignature) : null;
            workerSignatureImage.setImageBitmap(wb);
        } else {
            workerSignatureImage.setImageBitmap(DeviceUtils.decodeSignature(workerSignature));
        }

    }

    /**
     * Updates the media count indicator.
     */
    private void updateImageCount() {
        List<Media> medias = workOrder.getMedia();
        // For example, three media items show the badge with "3"; an empty list hides the badge
        // and clears its text.
        if (medias.size() > 0) {
            imageCountText.setVisibility(View.VISIBLE);
            imageCountText.setText(String.valueOf(medias.size()));
        } else {
            imageCountText.setVisibility(View.GONE);
            imageCountText.setText("");
        }
    }

    /**
     * Starts an Android camera app where the user can snap a picture.
     */
    private void launchCamera() {
        Context context = getAppContext();

        mediaUri = MediaUtils.createOutputUri(context, MediaUtils.MediaType.IMAGE);
        // Without an output file the photo would be lost, so the camera is not started.
        if (mediaUri == null) {
            Toast.makeText(context, context.getString(AppResources.StringResources.error_image_capture_failed), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // EXTRA_OUTPUT makes the camera app write the image to mediaUri, which is why the
            // REQ_CAMERA branch reads the path from that field instead of from the returned
            // intent.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            startActivityForResult(takePictureIntent, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            String errorMsg = context.getString(AppResources.StringResources.error_no_camera_application_installed);
            ErrorDialog
                    .newInstance(errorMsg)
                    .show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(logTag, errorMsg, e);
        }
    }

    private void updateStatus() {
        statusText.setText(workOrder.getStatus().toString());
    }

    private void updateCloseButtonState() {
        // Close is enabled once some time has been worked and a worker signature exists.
        boolean hasPlayedOneSecond = timeTracker.getElapsedDuration(workOrder).isLongerThan(Duration.ZERO);
        boolean hasSignature = workerSignature != null && !TextUtils.isEmpty(workerSignature);

        closeButton.setEnabled(hasSignature && hasPlayedOneSecond);
    }

    private void startTimer() {
        // Any pending tick is removed first, so repeated calls keep a single refresh chain instead
        // of stacking several.
        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, refreshInterval.getMillis());

        showCheckedIn();
        updateCloseButtonState();
    }

    private void showCheckedIn() {
        checkInButton.setEnabled(false);
        checkOutButton.setEnabled(true);

        // The check-in time comes from the latest check-in/out record. It is shown with seconds,
        // in 24-hour form when the device setting asks for it.
        DateTime ciTime = timeTracker.getLastCheckInOut(workOrder).getCheckIn();

        checkInTime.setText(TimeUtils.formatTimeWithSeconds(ciTime, DateFormat.is24HourFormat(getActivity())));

        updateStatus();
    }

    private void stopTimer() {
        // Removing all messages ends the refresh chain, because only handleMessage reschedules it.
        refreshHandler.removeCallbacksAndMessages(null);
        showCheckedOut();
    }

    private void showCheckedOut() {
        checkInButton.setEnabled(true);
        checkOutButton.setEnabled(false);

        updateCloseButtonState();

        checkInTime.setText("");
        updateStatus();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Each tick redraws the elapsed time and schedules the next tick 500 ms later. This forms
        // a loop that startTimer starts and that stopTimer or onPause ends. Returning false lets
        // the Handler's own handleMessage run as well.
        timeWorkedText.setText(TimeUtils.formatDurationWords(timeTracker.getElapsedDuration(workOrder)));
        refreshHandler.sendEmptyMessageDelayed(0, refreshInterval.getMillis());
        return false;
    }

    private void showReport() {
        //build the report msg object
        MediaMessage msg = new MediaMessage();
        // The current comment and media list are packed into a MediaMessage for the report screen,
        // and REQ_ADD_REPORT reads an edited one back under the same mediaMessage key.
        msg.setMessage(workOrder.getComment()).setMedia(workOrder.getMedia());

        Intent intent = new Intent(getActivity(), MediaReportActivity.class);
        intent.putExtra("mediaMessage", msg);
        startActivityForResult(intent, REQ_ADD_REPORT);
    }

    private void completeClose() {
        // The completion time is set, and the order is checked out if still running, before the
        // success dialog appears.
        workOrder.setCompletedTime(DateTime.now());
        timeTracker.checkOutIfActive(workOrder);

        SuccessCloseDialog confirm = new SuccessCloseDialog();
        // The dialog is shown through the activity's fragment manager, and its dismissal finishes
        // the activity, which ends this screen.
        confirm.show(getActivity().getFragmentManager(), "SuccessCloseDialogFragment");
    }

    public static class SuccessCloseDialog extends DialogFragment {

        public SuccessCloseDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(AppResources.StringResources.close_successful))
                    .setNegativeButton(getString(AppResources.StringResources.ok), (dialog, id) -> dialog.dismiss());

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Any dismissal finishes the host activity, not only the OK button. The null check
            // skips this when the dialog is no longer attached.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public static class CloseConfirmationDialog extends DialogFragment {

        public CloseConfirmationDialog() {
        }

        /**
         * The duration goes into the arguments so the message can be rebuilt if the dialog is
         * recreated.
         */
        public static CloseConfirmationDialog newInstance(Duration timeWorked) {
            Bundle args = new Bundle();
            args.putSerializable("timeWorked", timeWorked);

            CloseConfirmationDialog dialog = new CloseConfirmationDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Duration worked = (Duration) getArguments().getSerializable("timeWorked");
            // The string resource is used as a format pattern, with the worded duration as its
            // argument.
            String msg = String.format(getString(AppResources.StringResources.confirm_work_order_close), TimeUtils.formatDurationWords(worked));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(AppResources.StringResources.close_work_order))
                    .setMessage(msg)
                    .setPositiveButton(getString(AppResources.StringResources.ok), new ConfirmClickListener())
                    .setNegativeButton(getString(AppResources.StringResources.cancel), new CancelClickListener());

            return builder.create();
        }

        /**
         * These listeners are inner, non-static classes so they can reach the dialog's target
         * fragment and dismiss. OK reports RESULT_OK with no data under the target request code.
         */
        class ConfirmClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                dismiss();
            }
        }

        class CancelClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        }
    }

    @Override
    public void onValueChanged(long modelId, long newValue) {
        // workOrderObserver calls this while registered. The order is reloaded from workOrderRepo,
        // the user is told it changed, and the detail views are refreshed.
        workOrder = (WorkOrder) workOrderRepo.findById(modelId);
        String title = getString(AppResources.StringResources.warning_work_order_updated_title);
        String msg = getString(AppResources.StringResources.warning_work_order_updated_message);
        InfoDialog.newInstance(title, msg, getString(AppResources.StringResources.ok), null)
                .show(getFragmentManager(), null);

        populateWorkOrderDetails();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The selection matches the single row whose _id equals the work order's local id; ids
        // other than 0 get no loader.
        String[] args = new String[]{String.valueOf(workOrder.getLocalId())};
        switch (id) {
            case 0:
                // Returns a new CursorLoader
                return new CursorLoader(
                        getActivity(),                  // Parent activity context
                        VtContract.Workorder.CONTENT_URI, // Table to query
                        null,                           // Projection to return
                        "_id= ?",                       // Selection
                        args,
                        "_id ASC");                     // Sort order
            default:
                // An invalid id was passed in
                return null;
        }
    }

    public void handleLoadedCursor(Loader<Cursor> cursorLoader, Cursor data) {
        WorkOrder wo = (WorkOrder) workOrderRepo.readFirst(data);
        // An empty result means the row no longer exists, so the activity is closed.
        if (wo == null) {
            getActivity().finish();
            return;
        }
        // A loaded row replaces the held copy only when its last-changed date is strictly later,
        // so equal or older data leaves the screen as it is.
        if (wo.getLastChangedDate().isAfter(workOrder.getLastChangedDate())) {
            workOrder = wo;
            populateWorkOrderDetails();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private void checkIn(IUserPreferences userPreferences) {
        // The tracker records the check-in using the user's preferences. startTimer then switches
        // the buttons and begins the refresh loop.
        timeTracker.checkIn(workOrder, userPreferences);
        startTimer();
    }
}
