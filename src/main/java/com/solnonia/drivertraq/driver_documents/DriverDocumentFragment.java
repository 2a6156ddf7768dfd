/*
 * Lists the current user's daily documents, or fuel receipts with quarter totals when created for
 * fuel receipts, in a GridView that switches between a one-column list and a card grid. A
 * CursorLoader feeds the shared DriverDocumentAdapter. In fuel mode, refreshDocuments also swaps
 * in its own asset-and-date query and sums litres and cost for the header and footer. Adding needs
 * camera permission, then a photo is captured into mediaUri and AddOrEditDocumentActivity is
 * opened. Deleting goes through a ConfirmDialog whose result marks the document DELETING. Adapter
 * callbacks, the swipe menu and the refresh layout all report back into this fragment.
 */
package com.solnonia.drivertraq.driver_documents;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.driver_documents.addoredit.AddOrEditDocumentActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelUnits;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.provider.VtContract.DriverDailyDocument2;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.views.refersh.RefreshLayout;
import com.solnonia.vtlib.widget.SwipeMenuLayout;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class DriverDocumentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, DriverDocumentAdapter.SwipeDeleteListener, DriverDocumentAdapter.DocumentCallbacks,
        DriverDocumentAdapter.OpenListener, com.solnonia.vtlib.permission.PermissionCallback, RefreshLayout.OnRefreshListener {

    private static final String TAG = "k";
    /**
     * The only loader id onCreateLoader answers; for any other id it returns null.
     */
    private static final int LOADER_ID = 1;
    /**
     * Request codes matched in onActivityResult: the delete code comes back from ConfirmDialog
     * through setTargetFragment, and the capture code comes back from the camera app.
     */
    private static final int ACTIVITY_RESULT_DELETE_CONFIRM = 1;
    private static final int ACTIVITY_RESULT_MEDIA_CAPTURE = 3;
    /**
     * Permission request codes matched in onPermissionsGranted.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 0;
    private static final int PERMISSIONS_REQUEST_STORAGE = 2;
    /**
     * Key under which mediaUri is kept in the saved state; the next key carries the fuel-receipt
     * flag in the fragment arguments.
     */
    private static final String ARG_MEDIA_URI = "ARG_MEDIA_URI";
    private static final String ARG_IS_FUEL_RECEIPT = "ARG_IS_FUEL_RECEIPT";

    private Button changeViewButton;
    private GridView gridView;
    private LinearLayout listHeaderLayout;
    private RelativeLayout listContainer;
    private FrameLayout emptyLayout;
    private DriverDocumentAdapter adapter;
    /**
     * Output file for the photo being taken. It is set before the camera starts and read again
     * when the result arrives, so it is also written to the saved state.
     */
    private Uri mediaUri;
    private com.solnonia.vtlib.permission.PermissionRequester permissionHelper;
    private DriverDailyCache documentStore;
    private DriverDailyDocumentCache documentRepository;
    private SyncManager syncAdapter;
    /**
     * Read once from the arguments in onCreate. It decides the loader filter, labels, the totals
     * layouts and whether pull-to-refresh is active.
     */
    private boolean isFuelReceipt;

    private TextView totalGallonsText, totalCostText, fuelReceiptTimeText;
    private RefreshLayout refreshLayout;
    private LinearLayout fuelReceiptsHeaderLayout;
    private LinearLayout fuelReceiptsBottomLayout;
    /**
     * Swipe row whose delete was last requested; refreshDocuments closes it and forgets it.
     */
    private SwipeMenuLayout openSwipeMenu = null;
    /**
     * Cursor opened by refreshDocuments. Only this cursor is closed here when replaced, because
     * cursors delivered by the CursorLoader are managed by that loader.
     */
    private Cursor refreshCursor = null;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // Loader results go straight into the adapter through swapCursor.
        swapCursor(loader, (Cursor) o);
    }

    @Override
    public void onSelectionChanged(final int documentsSelectedCount) {

    }

    /**
     * The flag travels as a fragment argument, so it is restored with the fragment and read back
     * in onCreate.
     */
    public static DriverDocumentFragment newInstance(boolean isFuelReceipt) {
        DriverDocumentFragment fragment = new DriverDocumentFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_FUEL_RECEIPT, isFuelReceipt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture target across recreation while the camera app is in front; onCreate
        // reads it back.
        outState.putParcelable(ARG_MEDIA_URI, mediaUri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The instance is retained across configuration changes. The repositories are fetched
        // here, before onCreate builds the adapter that takes them.
        setRetainInstance(true);
        documentStore = getApplicationComponent().getDriverDailyCache();
        documentRepository = getApplicationComponent().getDriverDailyDocumentCache();
        syncAdapter = getApplicationComponent().getSyncManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) mediaUri = savedInstanceState.getParcelable(ARG_MEDIA_URI);
        if (getArguments() != null) isFuelReceipt = getArguments().getBoolean(ARG_IS_FUEL_RECEIPT, false);
        // The adapter starts with no cursor; the loader or refreshDocuments fills it.
        adapter = new DriverDocumentAdapter(getActivity(), null, documentStore, documentRepository, isFuelReceipt,
                getApplicationComponent().getPreferencesManager(), getUserSession());
        adapter.setOpenListener(this);
        adapter.setSwipeDeleteListener(this);
        permissionHelper = new com.solnonia.vtlib.permission.PermissionRequester(getActivity());
        // Storage permission is requested as soon as the fragment is created. A grant only redraws
        // the adapter.
        checkStoragePermission();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layout.fragment_driver_document, container, false);
        ((TextView) v.findViewById(AppResources.ViewIds.firstColumnHeaderLabelTv))
                .setText(getAppContext().getString(isFuelReceipt ? AppResources.StringResources.dd_reference_number : AppResources.StringResources.dd_document_details));
        listHeaderLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.listViewHeaderLL);
        gridView = (GridView) v.findViewById(android.R.id.list);
        listContainer = (RelativeLayout) v.findViewById(AppResources.ViewIds.rl_list);

        fuelReceiptsHeaderLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.ll_fuel_receipts_header);
        fuelReceiptsBottomLayout = (LinearLayout) v.findViewById(AppResources.ViewIds.ll_fuel_receipts_bottom);
        totalGallonsText = (TextView) v.findViewById(AppResources.ViewIds.tv_total_gal);
        totalCostText = (TextView) v.findViewById(AppResources.ViewIds.tv_total_cost);
        fuelReceiptTimeText = (TextView) v.findViewById(AppResources.ViewIds.tv_fuel_receipt_time);

        emptyLayout = (FrameLayout) v.findViewById(AppResources.ViewIds.fl_empty);
        if (isFuelReceipt) {
            TextView emptyText = (TextView) v.findViewById(AppResources.ViewIds.empty);
            emptyText.setText(getText(AppResources.StringResources.no_fuel_data));
        }
        // The empty layout shows whenever the adapter has no rows; in fuel mode it carries the
        // fuel text set above.
        gridView.setEmptyView(emptyLayout);
        gridView.setAdapter(adapter);

        // The loader starts only after the adapter is attached to the grid.
        initLoader();
        changeViewButton = (Button) v.findViewById(AppResources.ViewIds.changeViewBtn);
        Button addDriverDocumentButton = (Button) v.findViewById(AppResources.ViewIds.addDriverDocumentBtn);
        adapter.setCallbacks(this);
        addDriverDocumentButton.setOnClickListener(this);
        refreshLayout = (RefreshLayout) v.findViewById(AppResources.ViewIds.refresh_layout_fuel_receipt);
        refreshLayout.setOnRefreshListener(this);
        // Same steps as toggleViewMode: flip the mode, redraw, request storage again when entering
        // grid mode, then reapply the layout.
        changeViewButton.setOnClickListener(v1 -> {
            adapter.setListMode(!adapter.isListMode());
            adapter.notifyDataSetChanged();
            if (!adapter.isListMode()) checkStoragePermission();
            updateViewMode();
        });

        // When the host is DriverDocumentListActivity, its add and selector actions route to
        // capturePhoto and toggleViewMode.
        if (getActivity() != null && getActivity() instanceof DriverDocumentListActivity) {
            ((DriverDocumentListActivity) getActivity()).setActionListener(new DriverDocumentListActivity.DocumentActionListener() {
                @Override
                public void onAddClicked() {
                    capturePhoto();
                }

                @Override
                public void onSelectorClicked() {
                    toggleViewMode();
                }
            });
        }

        if (isFuelReceipt) {
            fuelReceiptsHeaderLayout.setVisibility(View.VISIBLE);
            fuelReceiptsBottomLayout.setVisibility(View.VISIBLE);
            // Fuel receipts always start in list mode.
            adapter.setListMode(true);
            refreshLayout.setEnabled(true);
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pull-to-refresh is enabled only while position 0 is the first visible row
                    // and its top sits at 0. A pull from further down the list scrolls instead of
                    // refreshing.
                    boolean enable = false;
                    if (firstVisibleItem == 0) {
                        View v = gridView.getChildAt(0);
                        enable = (v != null && v.getTop() == 0);
                        refreshLayout.setEnabled(enable);
                    } else {
                        refreshLayout.setEnabled(enable);
                    }
                }
            });
        } else {
            fuelReceiptsHeaderLayout.setVisibility(View.GONE);
            fuelReceiptsBottomLayout.setVisibility(View.GONE);
            // Documents have no pull-to-refresh.
            refreshLayout.setEnabled(false);
        }

        // In fuel mode the quarter query runs right away, in addition to the loader. Whichever
        // result reaches the adapter last is what shows.
        if (isFuelReceipt) refreshDocuments();
        return v;
    }

    /**
     * Posted with no delay onto the grid's queue, so it runs on a later turn of the main thread.
     * It replaces the adapter's cursor with this quarter's receipts for the daily vehicle, then
     * fills in the totals and the date range.
     */
    private void refreshDocuments() {
        gridView.postDelayed(() -> {
            DriverDocumentAdapter adapter = (DriverDocumentAdapter) gridView.getAdapter();
            // receipts are saved under the daily vehicle's id (AddOrEditDocumentFragment), not the driver's
            com.solnonia.model.IAsset vehicle = getApplicationComponent().getAssetRepository().getDailyVehicle(getHosAlgorithm().getDailyForDate(org.joda.time.LocalDate.now()));
            // With no daily vehicle, the query runs with a null id.
            Long userId = vehicle == null ? null : vehicle.getLocalId();
            DateTime today = DateTime.now();
            // The range runs from the start of the first day of the quarter's first month up to
            // now.
            Date[] dates = QuarterUtils.getQuarterMonths(today);
            DateTime startDateTime = QuarterUtils.getFirstDayOfMonth(dates[0]);
            Cursor cursor = documentRepository.queryByAssetAndDate(userId, startDateTime.withTimeAtStartOfDay(), DateTime.now());
            Cursor oldCursor = adapter.swapCursor(cursor);
            // Only a cursor this method opened earlier is closed; a loader cursor is left to its
            // loader.
            if (oldCursor != null && oldCursor == refreshCursor) oldCursor.close();
            refreshCursor = cursor;

            // A swipe menu left open by onSwipeDelete is closed once the list is reloaded.
            if (openSwipeMenu != null && openSwipeMenu.isMenuOpen()) {
                openSwipeMenu.closeMenu();
                openSwipeMenu = null;
            }

            adapter.notifyDataSetChanged();

            int c = adapter.getCount();
            double totalGallon = 0;
            double totalCost = 0;
            // Sums every row; missing litres or cost count as 0.
            for (int i = 0; i < c; i++) {
                Cursor row = (Cursor) adapter.getItem(i);
                DriverDailyDocument document = documentRepository.readDocument(row);
                if (document != null) {
                    double totalLiter = document.getLiters() == null ? 0.0d : document.getLiters();
                    totalGallon += totalLiter;
                    totalCost += document.getCost() == null ? 0.0d : document.getCost();
                    if (i == 0) {
                        document.getDateTime();
                    }
                    if (c >= 1 && i == c - 1) {
                        document.getDateTime();
                    }
                }
            }

            // Two decimals: 12.5 shows as 12.50 and 0 as 0.00.
            DecimalFormat df = new DecimalFormat("0.00");
            // The summed quantity is in litres; it is shown in gallons.
            double convertedGallon = com.solnonia.vtlib.util.DeviceUtils.convertFuelUnits(totalGallon, FuelUnits.Litre,
                    FuelUnits.Gallon) + 0.0;
            totalGallonsText.setText(df.format(convertedGallon) + " " + FuelUnits.Gallon.getLabel());
            totalCostText.setText("$" + df.format(totalCost));
            // With no litres in the period, both totals layouts are hidden, whatever the cost.
            if (totalGallon <= 0) {
                fuelReceiptsHeaderLayout.setVisibility(View.GONE);
                fuelReceiptsBottomLayout.setVisibility(View.GONE);
            } else {
                fuelReceiptsHeaderLayout.setVisibility(View.VISIBLE);
                fuelReceiptsBottomLayout.setVisibility(View.VISIBLE);
            }
            // The label reads the year, the quarter name, the word Quarter, then the quarter's
            // start and today, both in the MMM dd , yyyy pattern.
            DateTime curdt = DateTime.now();
            Date[] quarterMonths = QuarterUtils.getQuarterMonths(curdt);
            DateTime toptm = QuarterUtils.getFirstDayOfMonth(quarterMonths[0]).withTimeAtStartOfDay();
            if (toptm != null && curdt != null) {
                String quarterName = QuarterUtils.getQuarterName(curdt);

                String curtm = curdt.getYear() + " " + quarterName + " Quarter: " + toptm.toString("MMM dd , yyyy") + "-" + curdt
                        .toString("MMM dd , yyyy");
                fuelReceiptTimeText.setText(curtm);
            }
        }, 0);
    }

    /**
     * Flips between list and grid, asks for storage permission when entering grid mode, then
     * reapplies the layout.
     */
    public void toggleViewMode() {
        adapter.setListMode(!adapter.isListMode());
        adapter.notifyDataSetChanged();
        if (!adapter.isListMode()) checkStoragePermission();
        updateViewMode();
    }


    /**
     * With camera permission, the selection is cleared and the camera starts. Otherwise the
     * request result arrives in onPermissionsGranted, which starts the camera.
     */
    public void capturePhoto() {
        if (com.solnonia.vtlib.permission.PermissionRequester.isGranted(getAppContext(), PermissionGroup.Camera)) {
            adapter.clearSelection();
            launchCameraCapture();
        } else {
            permissionHelper.requestPermissions(new PermissionGroup[]{PermissionGroup.Camera}, PERMISSIONS_REQUEST_CAMERA, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is reapplied on every resume, which in fuel mode also reloads the receipts.
        updateViewMode();
    }

    /**
     * List mode uses one column with no padding or spacing, and shows the header row for documents
     * only. Grid mode uses the edge margin as padding and spacing and hides the header. It has one
     * column on phones; on tablets it has three when screenWidthDp is over 800 and two otherwise,
     * so 960 gives 3 and exactly 800 gives 2. The button shows the label of the other mode.
     */
    private void updateViewMode() {
        if (adapter.isListMode()) {
            setMargins(listContainer, 0, 0, 0, 0);
            if (!isFuelReceipt)
                listHeaderLayout.setVisibility(View.VISIBLE);
            gridView.setPadding(0, 0, 0, 0);
            gridView.setVerticalSpacing(0);
            gridView.setNumColumns(1);
            changeViewButton.setText(getAppContext().getResources().getString(AppResources.StringResources.dd_grid_view));
        } else {
            int margin = getAppContext().getResources().getDimensionPixelSize(AppResources.Dimens.screen_edge_margins);
            int sw = getAppContext().getResources().getConfiguration().screenWidthDp;
            setMargins(listContainer, 0, 0, 0, 0);
            listHeaderLayout.setVisibility(View.GONE);
            gridView.setPadding(margin, 0, margin, 0);
            gridView.setVerticalSpacing(margin);
            gridView.setNumColumns(!com.solnonia.vtlib.util.DeviceUtils.isTablet(getActivity()) ? 1 : (sw > 800 ? 3 : 2));
            changeViewButton.setText(getAppContext().getResources().getString(AppResources.StringResources.dd_list_view));
        }
        if (isFuelReceipt) {
            refreshDocuments();
        }
    }

    public void setMargins(View v, int l, int t, int r, int b) {
        // Only views whose layout params carry margins are changed; others are left untouched.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast toast;

        switch (requestCode) {
            case ACTIVITY_RESULT_DELETE_CONFIRM:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the extras must carry the document placed in the confirm bundle
                    // by onDeleteClicked.
                    Bundle extras = data.getExtras();
                    DriverDailyDocument document = (DriverDailyDocument) extras.getSerializable("ARG_DAILY_DOCUMENT");
                    // The document is unselected before its state changes.
                    adapter.setDocumentSelected(document, false);
                    // The document is marked DELETING rather than removed. This hides it from the
                    // loader query, whose selection skips that state.
                    document.setRestState(RestState.DELETING);
                    documentRepository.updateRestState(document);
                    String message = getAppContext().getString(isFuelReceipt ? AppResources.StringResources.fuel_receipt_deleted
                            : AppResources.StringResources.document_deleted);
                    (Toast.makeText(getAppContext(), message, Toast.LENGTH_SHORT)).show();
                    refreshDocuments();
                }
                break;
            case ACTIVITY_RESULT_MEDIA_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // A captured photo opens the editor with its file, the fuel flag and
                    // data_source 1. Opening an existing document passes 2 instead.
                    Intent addEditDocumentIntent = new Intent(getActivity(), AddOrEditDocumentActivity.class);
                    addEditDocumentIntent.putExtra("EXTRA_MEDIA_URI", mediaUri);
                    addEditDocumentIntent.putExtra("EXTRA_IS_FUEL_RECEIPT", isFuelReceipt);
                    addEditDocumentIntent.putExtra("data_source", 1);
                    startActivity(addEditDocumentIntent);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String message = isFuelReceipt ? getAppContext().getString(AppResources.StringResources.add_new_fuel_receipt_canceled) : getAppContext().getString(AppResources.StringResources.add_new_document_canceled);
                    toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    toast = Toast.makeText(getActivity(), getAppContext().getString(AppResources.StringResources.error_image_capture_failed), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the add button is handled here, through the same permission path as capturePhoto.
        if (v.getId() == AppResources.ViewIds.addDriverDocumentBtn) {
            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Camera)) {
                adapter.clearSelection();
                launchCameraCapture();
            } else {
                permissionHelper.requestPermissions(new PermissionGroup[]{PermissionGroup.Camera}, PERMISSIONS_REQUEST_CAMERA, this);
            }
        }
    }

    private void initLoader() {
        Loader loader = getLoaderManager().getLoader(LOADER_ID);
        // An existing loader that was reset is restarted; otherwise initLoader reuses the live
        // loader or creates one.
        if ((loader != null) && loader.isReset()) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        getLoaderManager().initLoader(LOADER_ID, null, this);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != LOADER_ID) return null;
        // Keeps rows of the current user that are not DELETING. Fuel mode keeps FUEL_RECEIPT only;
        // document mode drops PDF and FUEL_RECEIPT. Type names are written into the SQL text,
        // while the user id and state are bound as arguments. Rows sort by document_type.
        String selection = "user_id=? AND rest_state!=?";
        String[] selectionArgs;
        selectionArgs = new String[]{String.valueOf(getUserServerId()),
                RestState.DELETING.name()};
        if (isFuelReceipt) {
            selection += " AND document_type=='"
                    + DocumentType.FUEL_RECEIPT.name() + "'";
        } else {
            selection += " AND document_type NOT IN ('" + DocumentType.PDF
                    .name() + "', '" + DocumentType.FUEL_RECEIPT.name() + "')";
        }
        return new CursorLoader(getAppContext(), DriverDailyDocument2.CONTENT_URI, null, selection,
                selectionArgs, "document_type ASC");
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        // The replaced cursor is closed only when refreshDocuments opened it. The field is then
        // cleared, so a later swap cannot close that cursor again.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null && oldCursor == refreshCursor) {
            oldCursor.close();
            refreshCursor = null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset loader empties the adapter.
        swapCursor(loader, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDocumentIdDeleted(final long documentId) {
        // Opens AddOrEditDocumentActivity on an existing document by its local id; onOpen routes
        // here.
        Intent addEditDocumentIntent = new Intent(getActivity(), AddOrEditDocumentActivity.class);
        addEditDocumentIntent.putExtra("EXTRA_DAILY_DOCUMENT_ID", documentId);
        addEditDocumentIntent.putExtra("EXTRA_IS_FUEL_RECEIPT", isFuelReceipt);
        addEditDocumentIntent.putExtra("data_source", 2);
        startActivity(addEditDocumentIntent);
    }

    @Override
    public void onDeleteClicked(DriverDailyDocument document) {
        Bundle confirmDialogBundle = new Bundle();
        // The document travels in the dialog's bundle and comes back in the result extras under
        // the same key.
        confirmDialogBundle.putSerializable("ARG_DAILY_DOCUMENT", document);
        // The title uses the document type's label, so the type must be set.
        String title = String.format(getString(AppResources.StringResources.confirm_delete_document_format),
                document.getDocumentType().getLabel());
        String positiveLabel = getString(AppResources.StringResources.yes);
        String negativeLabel = getString(AppResources.StringResources.no);
        DialogFragment dialog = ConfirmDialog.newInstance(title, null, positiveLabel,
                negativeLabel, confirmDialogBundle);
        // The target fragment and request code send the dialog's answer back to onActivityResult.
        dialog.setTargetFragment(this, ACTIVITY_RESULT_DELETE_CONFIRM);
        dialog.show(getActivity().getFragmentManager(), "ConfirmDeleteDocumentDialog");
    }

    private void checkStoragePermission() {
        // Asks only when storage is not yet granted.
        if (!com.solnonia.vtlib.permission.PermissionRequester.isGranted(getAppContext(), PermissionGroup.Storage)) {
            permissionHelper.requestPermissions(new PermissionGroup[]{PermissionGroup.Storage},
                    PERMISSIONS_REQUEST_STORAGE, this);
        }
    }

    private void launchCameraCapture() {
        // Each capture makes a new output file, replacing any earlier mediaUri.
        mediaUri = com.solnonia.vtlib.media.MediaUtils.createOutputUri(getAppContext(), com.solnonia.vtlib.media.MediaUtils.MediaType.IMAGE);
        // Without an output file the photo would be lost, so the camera is not started.
        if (mediaUri == null) {
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_image_capture_failed)).show(getFragmentManager(), "ImageCaptureError");
            return;
        }
        // Asks the media scanner to scan the temporary folder under external storage before the
        // camera runs.
        getAppContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/temporary")));
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            // Lets the camera app read the output URI.
            pictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(pictureIntent, ACTIVITY_RESULT_MEDIA_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // When no app handles the capture intent, an error dialog is shown and the error is
            // logged.
            String message = getAppContext().getString(AppResources.StringResources.error_no_camera_application_installed);
            ErrorDialog.newInstance(message).show(getFragmentManager(), "ActivityNotFoundError");
            Log.e(TAG, message, e);
        }
    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<PermissionGroup> grantedPermissions) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // When camera permission is granted after a request, the camera starts directly,
                // without clearing the selection as the direct paths do.
                launchCameraCapture();
                break;
            case PERMISSIONS_REQUEST_STORAGE:
                // When storage permission is granted, the rows are redrawn.
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<PermissionGroup> deniedPermissions) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onOpen(final DriverDailyDocument document) {
        long id = document.getLocalId();
        // Opening a row goes to the editor through onDocumentIdDeleted.
        onDocumentIdDeleted(id);
    }

    @Override
    public void onSwipeDelete(final DriverDailyDocument document, final SwipeMenuLayout swipeMenuLayout) {
        onDeleteClicked(document);
        // The row's menu is kept so refreshDocuments can close it after the list reloads.
        openSwipeMenu = swipeMenuLayout;
    }

    @Override
    public void onRefresh() {
        // A full sync is requested and the spinner is stopped at once, rather than when the sync
        // ends.
        syncAdapter.requestAllSync(SyncType.FULL_SYNC, getUserSession());
        refreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
    }
}
