/*
 * Binds rows of a document cursor either to fuel-receipt rows or to document tiles in list or grid
 * form. For each row, bindView parses the cursor into a DriverDailyDocument, looks up its driver
 * daily, and fills a view holder kept in the view's tag. newView picks the layout from the same
 * isFuelReceipt and listMode flags. Row actions go out through three listener interfaces:
 * OpenListener and SwipeDeleteListener for fuel receipts, and DocumentCallbacks for documents and
 * selection changes. Thumbnails load asynchronously through ThumbnailLoader and are cached per
 * media id in bitmapCache, so rebinding a row reuses the decoded bitmap.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.model.impl.FuelUnits;
import com.solnonia.vtlib.model.impl.MoneyUnits;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.ThumbnailLoader;
import com.solnonia.vtlib.widget.SwipeMenuLayout;

import java.text.DecimalFormat;

class DriverDocumentAdapter extends CursorAdapter implements ThumbnailLoader.OnThumbnailReadyListener {

    private static final String TAG = "d";

    private DriverDocumentAdapter.OpenListener openListener;
    private DriverDocumentAdapter.SwipeDeleteListener swipeDeleteListener;
    private DriverDocumentAdapter.DocumentCallbacks callbacks;

    private final boolean isFuelReceipt;
    private final AppPreferences preferences;
    private final DriverDailyCache dailyRepository;
    private final DriverDailyDocumentCache documentParser;
    private final Long driverId;
    private boolean listMode = false;
    /**
     * Background drawables for list mode, indexed by cursor position parity: index 0 for even rows
     * and index 1 for odd rows.
     */
    private int[] rowColors = new int[]{
            AppResources.DrawableIds.list_view_even_row,
            AppResources.DrawableIds.list_view_odd_row
    };

    /**
     * Decoded thumbnails keyed by media local id; onThumbnailReady fills it and loadThumbnail
     * reads it.
     */
    private android.support.v4.util.LongSparseArray<Bitmap> bitmapCache = new android.support.v4.util.LongSparseArray<>();
    /**
     * Selected documents keyed by local id, so selecting the same document twice keeps one entry
     * and the selected count stays accurate.
     */
    private android.support.v4.util.LongSparseArray<DriverDailyDocument> selectedDocuments = new android.support.v4.util.LongSparseArray<>();
    private IUserSession session;

    DriverDocumentAdapter(Context context, Cursor c, DriverDailyCache dailyRepository, DriverDailyDocumentCache documentParser, boolean isFuelReceipt, AppPreferences prefs, IUserSession session) {
        super(context, c, 0);

        this.isFuelReceipt = isFuelReceipt;
        preferences = prefs;
        this.dailyRepository = dailyRepository;
        this.documentParser = documentParser;
        driverId = prefs.getDriverId();
        this.session = session;
    }

    public void setOpenListener(DriverDocumentAdapter.OpenListener openListener) {
        this.openListener = openListener;
    }

    public void setSwipeDeleteListener(DriverDocumentAdapter.SwipeDeleteListener swipeDeleteListener) {
        this.swipeDeleteListener = swipeDeleteListener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The document is parsed from the cursor's current row, which CursorAdapter positions on
        // the row being bound before it calls bindView.
        final DriverDailyDocument document = documentParser.readDocument(cursor);
        IDriverDaily driverDaily = (IDriverDaily) dailyRepository.findById(document.getDriverDailyId());

        // Fuel-receipt rows: the tag holds a FuelReceiptViewHolder, created the first time a row
        // view is bound and reused when the view is recycled.
        if (isFuelReceipt) {
            final FuelReceiptViewHolder viewHolder = (FuelReceiptViewHolder) view.getTag();

            FuelReceiptViewHolder uiHolder;

            if (viewHolder == null) {
                uiHolder = new FuelReceiptViewHolder(view);
                view.setTag(uiHolder);

            } else {
                uiHolder = viewHolder;
            }

            String city = document.getCity();
            IftaState state = document.getState();
            String date = document.getDateTime().toString("MMM dd,hh:mm a");
            FuelType type = document.getFuelType();
            // A missing volume or cost becomes 0, so the formatting below never unboxes null.
            Double liters = document.getLiters();
            liters = liters == null ? 0 : liters;
            Double price = document.getCost();
            price = price == null ? 0 : price;

            uiHolder.dateText.setText(date);

            if (state != null)
                uiHolder.stateText.setText(state.name());

            // Unlike the state, the fuel type is not null-checked, so every receipt is expected to
            // carry one.
            uiHolder.typeText.setText(type.getLabel());

            final DecimalFormat df = new DecimalFormat("0.00");

            // Volume is stored in litres. Receipts from a state whose country is the USA show
            // gallons; all others, including receipts with no state, show litres. For example, 100
            // litres in a US state prints 26.42 with the gallon label.
            if (state != null && document.getState().getCountry() != null && Country.USA == document.getState().getCountry()) {
                uiHolder.volumeText.setText(df.format(DeviceUtils.convertFuel(liters, FuelUnits.Litre, FuelUnits.Gallon)) + " " + FuelUnits.Gallon.getLabel());
            } else {
                uiHolder.volumeText.setText(df.format(liters) + " " + FuelUnits.Litre.getLabel());
            }

            // The currency is chosen from the sign of the stored cost, and the amount is printed
            // without its sign: 45.5 prints 45.50 USD, -45.5 prints 45.50 CAD, and 0 prints 0.00
            // CAD.
            MoneyUnits units = price > 0 ? MoneyUnits.USD : MoneyUnits.CAD;
            uiHolder.costText.setText(df.format(Math.abs(price)) + " " + units.getLabel());

            // When offline, swiping is disabled and the click handlers are cleared, so a recycled
            // row keeps none for the receipt it showed before; online turns swiping back on.
            if (!session.isOnline()) {
                uiHolder.swipeLayout.setEnabled(false);
                uiHolder.wrapper.setOnClickListener(null);
                uiHolder.deleteText.setOnClickListener(null);
                return;
            }
            uiHolder.swipeLayout.setEnabled(true);

            // These listeners capture this bind's document, and each rebind replaces them, so a
            // recycled row opens or deletes the receipt it currently shows.
            uiHolder.wrapper.setOnClickListener(v -> {
                if (openListener != null) {
                    openListener.onOpen(document);
                }
            });

            uiHolder.deleteText.setOnClickListener(v -> {
                if (swipeDeleteListener != null) {
                    swipeDeleteListener.onSwipeDelete(document, uiHolder.swipeLayout);
                }
            });

        } else {
            // Document rows use the same tag-based holder reuse, with DocumentViewHolder.
            final DocumentViewHolder viewHolder = (DocumentViewHolder) view.getTag();

            DocumentViewHolder uiHolder;

            if (viewHolder == null) {
                uiHolder = new DocumentViewHolder(view);
                view.setTag(uiHolder);

            } else {
                uiHolder = viewHolder;
            }

            // In grid mode the background is left as inflated.
            if (listMode) {
                view.setBackgroundResource(rowColors[cursor.getPosition() % 2]);
            }

            // Documents without media show the no-image drawable; otherwise only the first media
            // item is used as the thumbnail.
            if (document.getMedia().isEmpty()) {
                uiHolder.thumbnail.setImageBitmap(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                AppResources.DrawableIds.ic_no_image));
            } else {
                loadThumbnail((Media) document.getMedia().get(0), uiHolder.thumbnail);
            }

            // This branch runs only when isFuelReceipt is false, so the document type's label is
            // shown.
            uiHolder.typeText.setText(isFuelReceipt
                    ? document.getReferenceNumber()
                    : document.getDocumentType().getLabel());

            // Without a matching driver daily the date text is not set, so a recycled row keeps
            // the date it showed before.
            if (driverDaily != null) {
                uiHolder.dateText.setText(driverDaily.getLogDate().toString("MMM dd, yyyy"));
            }

            // The edit button clears any selection before handing the document's local id to
            // onDocumentIdDeleted.
            uiHolder.editButton.setOnClickListener(v -> {
                clearSelection();
                callbacks.onDocumentIdDeleted(document.getLocalId());
            });

            uiHolder.deleteButton.setOnClickListener(v -> {
                callbacks.onDeleteClicked(document);
            });
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater;
        int layout;

        // The layout is chosen in priority order: fuel receipt row, then list row, then grid row.
        // bindView casts the tag to the holder type that matches this choice.
        if (isFuelReceipt) {
            inflater = LayoutInflater.from(context);
            layout = AppResources.Layout.fuel_receipts_item;

        } else if (listMode) {
            inflater = LayoutInflater.from(context);
            layout = AppResources.Layout.drivertraq_document_list_row;

        } else {
            inflater = LayoutInflater.from(context);
            layout = AppResources.Layout.drivertraq_document_grid_row;
        }

        return inflater.inflate(layout, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, list and grid, keep recycled list rows and grid rows apart after the
        // mode changes, so bindView is not handed a row built for the other mode.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (listMode) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        long id;
        // A closed or replaced cursor makes the superclass throw StaleDataException. The id then
        // falls back to -1, and the failure is logged to logcat and also to the file log when file
        // logging is enabled.
        try {
            id = super.getItemId(position);

        } catch (StaleDataException e) {
            id = -1;
            String msg = "Unable to retrieve item id on position: " + position;
            Log.e(TAG, msg, e);

            if (preferences.isFileLoggingEnabled()) {
                FileLogger.logMessage(TAG, msg);
                FileLogger.logException(e);
            }
        }

        return id;
    }

    void setCallbacks(DriverDocumentAdapter.DocumentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isListMode() {
        return listMode;
    }

    /**
     * newView and getItemViewType read this flag on each call, so rows already on screen keep
     * their layout until the list rebinds them.
     */
    public void setListMode(boolean isListMode) {
        this.listMode = isListMode;
    }

    /**
     * Adds or removes the document by local id, then reports the new count through callbacks, so
     * setCallbacks must have been called first. Removing a document that was not selected still
     * reports the unchanged count.
     */
    void setDocumentSelected(DriverDailyDocument document, boolean isSelected) {
        if (isSelected) {
            selectedDocuments.put(document.getLocalId(), document);
        } else {
            selectedDocuments.remove(document.getLocalId());
        }

        callbacks.onSelectionChanged(getSelectedCount());
    }

    int getSelectedCount() {
        return selectedDocuments.size();
    }

    /**
     * The edit button also calls this; it reports a count of 0 through callbacks.
     */
    void clearSelection() {
        selectedDocuments.clear();
        callbacks.onSelectionChanged(getSelectedCount());
    }

    /**
     * On a cache miss, a ThumbnailLoader is started for this media and image view, and its result
     * comes back through onThumbnailReady. On a hit, the cached bitmap is set at once.
     */
    private void loadThumbnail(Media media, ImageView imageView) {
        if (bitmapCache.get(media.getLocalId()) == null) {
            ThumbnailLoader loader = new ThumbnailLoader(media, imageView);
            loader.execute(media.getLocalId());
            loader.setListener(this);
        } else {
            imageView.setImageBitmap(bitmapCache.get(media.getLocalId()));
        }
    }

    @Override
    public void onThumbnailReady(Bitmap bitmap, Media media, ImageView imageView) {
        // If two loads for the same media both finish, the first bitmap stays cached and both
        // image views show it.
        if (bitmapCache.get(media.getLocalId()) == null) {
            bitmapCache.put(media.getLocalId(), bitmap);
        }

        imageView.setImageBitmap(bitmapCache.get(media.getLocalId()));
    }

    /**
     * Looks up a document row's child views once per inflated row; the holder is then kept in the
     * view's tag.
     */
    private class DocumentViewHolder {

        ImageView thumbnail;
        TextView typeText;
        TextView dateText;
        View editButton;
        View deleteButton;

        public DocumentViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(AppResources.ViewIds.documentImageIV);
            typeText = (TextView) view.findViewById(AppResources.ViewIds.documentTypeTV);
            dateText = (TextView) view.findViewById(AppResources.ViewIds.documenteDateTV);
            editButton = view.findViewById(AppResources.ViewIds.documentActionEditBtn);
            deleteButton = view.findViewById(AppResources.ViewIds.documentActionDeleteBtn);
        }
    }

    /**
     * Child views of a fuel receipt row, looked up once and kept in the row's tag.
     */
    public static class FuelReceiptViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView stateText;
        TextView typeText;
        TextView volumeText;
        TextView costText;
        ImageView arrowImage;
        SwipeMenuLayout swipeLayout;
        LinearLayout wrapper;
        TextView deleteText;

        public FuelReceiptViewHolder(View view) {
            super(view);

            dateText = (TextView) view.findViewById(AppResources.ViewIds.tv_date);
            stateText = (TextView) view.findViewById(AppResources.ViewIds.tv_state);
            typeText = (TextView) view.findViewById(AppResources.ViewIds.tv_type);
            volumeText = (TextView) view.findViewById(AppResources.ViewIds.tv_gal_l);
            costText = (TextView) view.findViewById(AppResources.ViewIds.tv_cost);
            arrowImage = (ImageView) view.findViewById(AppResources.ViewIds.iv_arrow_right);
            swipeLayout = (SwipeMenuLayout) view.findViewById(AppResources.ViewIds.swipe_layout);
            wrapper = (LinearLayout) view.findViewById(AppResources.ViewIds.ll_wraper);
            deleteText = (TextView) view.findViewById(AppResources.ViewIds.tv_delete);
        }
    }

    public interface OpenListener {
        void onOpen(DriverDailyDocument document);
    }

    /**
     * Receives the row's SwipeMenuLayout along with the document the delete was triggered for.
     */
    public interface SwipeDeleteListener {
        void onSwipeDelete(DriverDailyDocument document, SwipeMenuLayout layout);
    }

    /**
     * Implemented by the owner of document rows: onDeleteClicked and onDocumentIdDeleted come from
     * the row buttons, and onSelectionChanged comes from every selection change.
     */
    interface DocumentCallbacks {
        void onDeleteClicked(DriverDailyDocument document);

        void onDocumentIdDeleted(long documentId);

        void onSelectionChanged(int selectedCount);
    }
}
