/*
 * Shows one row per asset with its type, name, a spinner of DVIR forms and an inspect button, and
 * records which form the user picked for each asset. Trailer rows use the trailer form adapter and
 * vehicle rows the vehicle form adapter. Picks live in two parallel lists, selectedAssets and
 * selectedForms, kept aligned by index. Each pick and button press reaches AssetActionListener
 * together with both lists. The spinner's starting position comes from the shared formSelections
 * map, from the asset's own form ids, or from a row and column stored by setSelection.
 */
package com.solnonia.drivertraq.dvir;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.hvat.adapter.GenericArrayAdapter;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.DvirForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for asset rows, each with a DVIR form spinner. Uses the
 * {@link com.solnonia.drivertraq.dvir.InspectionAssetAdapter.AssetActionListener}
 * to communicate actions to the controlling class.
 */
class InspectionAssetAdapter extends GenericArrayAdapter<IAsset> {
    private LayoutInflater inflater;
    /**
     * Map supplied by the caller; this adapter only reads it.
     */
    private HashMap<Long, Long> formSelections;
    private DvirFormAdapter vehicleFormAdapter;
    private DvirFormAdapter trailerFormAdapter;
    private AssetActionListener listener;
    /**
     * Both values default to -1, which means there is no stored spinner position to restore.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;
    /**
     * selectedForms at index ii is the form chosen for selectedAssets at index ii; only
     * onItemSelected and clearSelections change the two lists.
     */
    private ArrayList<DvirForm> selectedForms;
    private ArrayList<IAsset> selectedAssets;

    InspectionAssetAdapter(final Context context,
                           final int resourceId,
                           final List<IAsset> asset,
                           final HashMap<Long, Long> selectedForms,
                           final DvirFormAdapter trailerFormAdapter,
                           final DvirFormAdapter vehicleFormAdapter) {
        super(context, resourceId, asset);
        inflater = LayoutInflater.from(context);
        this.formSelections = selectedForms;
        this.trailerFormAdapter = trailerFormAdapter;
        this.vehicleFormAdapter = vehicleFormAdapter;
        this.selectedForms = new ArrayList<>();
        this.selectedAssets = new ArrayList<>();
    }

    void setListener(final AssetActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the row and spinner position to restore when the row is bound again.
     *
     * @param row    the row number.
     * @param column the spinner position.
     */
    public void setSelection(final int row, final int column) {
        selectedRow = row;
        selectedColumn = column;
    }

    /**
     * Clears the selected forms and assets.
     */
    public void clearSelections() {
        selectedForms.clear();
        selectedAssets.clear();
    }

    /**
     * Returns the live list rather than a copy, so holders of it see later changes.
     */
    public ArrayList<IAsset> getSelectedAssets() {
        return selectedAssets;
    }

    public ArrayList<DvirForm> getSelectedForms() {
        return selectedForms;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final AssetViewHolder holder;
        if (view == null) {
            view = inflater.inflate(AppResources.Layout.layout_inspection_asset_row, parent, false);
            holder = new AssetViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (AssetViewHolder) view.getTag();
        }

        final IAsset asset = getItem(position);
        holder.typeText.setText(asset.getAssetType().name());
        holder.nameText.setText(asset.getName());

        // Types other than Trailer and Vehicle get no spinner binding here, so a recycled view
        // keeps the spinner adapter and listeners from the row it last showed.
        switch (asset.getAssetType()) {
            case Trailer:
                bindSpinner(holder, trailerFormAdapter, asset, position);
                break;
            case Vehicle:
                bindSpinner(holder, vehicleFormAdapter, asset, position);
                break;
        }
        // The button starts enabled only past spinner position 0, so the first entry acts as no
        // choice; onItemSelected may later change this based on the form's localId.
        holder.inspectButton.setEnabled(holder.formSpinner.getSelectedItemPosition() > 0);
        holder.inspectButton.invalidate();
        // The click hands over the full selection lists, not only this row's pair, together with
        // the row position.
        holder.inspectButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onInspectAsset(selectedAssets, selectedForms, position);
            }
        });

        return view;
    }

    private void bindSpinner(final AssetViewHolder holder, final DvirFormAdapter formAdapter, final IAsset asset, final int position) {
        holder.formSpinner.setAdapter(formAdapter);
        // Example: for forms with localIds -1, 7 and 9 and asset form ids 7 and 9, a null formId
        // leaves formLocation at 2, while a formId of 7 stops the loop at 1.
        int formLocation = 0;
        // formSelections maps an asset's localId to the localId of its saved form; null means
        // the asset has no saved form.
        final Long formId = formSelections.get(asset.getLocalId());
        // A saved form wins and ends the search. Otherwise the last form whose localId is among
        // the asset's ids is kept. If nothing matches, the first entry, position 0, stays.
        for (int xx = 0; xx < formAdapter.getForms().size(); xx++) {
            final DvirForm form = formAdapter.getForms().get(xx);
            if (formId != null && form.getLocalId() == formId) {
                formLocation = xx;
                break;
            } else if (asset.getFormIds().contains(form.getLocalId())) {
                formLocation = xx;
            }
        }

        // Restores a saved spinner position for this row.
        if ((selectedRow == position) && (selectedColumn != -1)) {
            // Only the row last passed to setSelection gets its stored column, and nothing here
            // clears it, so it is applied every time that row is bound.
            holder.formSpinner.setSelection(selectedColumn);
        } else {
            holder.formSpinner.setSelection(formLocation);
        }

        // Returning true consumes every touch, so the spinner does not open on its own and the
        // listener decides how to handle the event.
        holder.formSpinner.setOnTouchListener((v, event) -> {
            if (listener != null) {
                listener.onFormTouch(holder.formSpinner, event, position);
            }
            return true;
        });

        // A fresh listener is set on each bind and captures this bind's asset and position, so a
        // recycled spinner reports for the row it currently shows.
        holder.formSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                if (listener != null) {
                    // Items that are not a DvirForm are ignored, so onFormsChanged fires only for
                    // real forms.
                    if (holder.formSpinner.getItemAtPosition(pos) instanceof DvirForm) {
                        final DvirForm selectedForm = (DvirForm) holder.formSpinner.getItemAtPosition(pos);
                        // An asset already in the list has its form replaced at the same index,
                        // which keeps both lists aligned; a new asset is appended together with
                        // its form. Example: with assets A and B and forms f1 and f2, choosing f3
                        // for B gives forms f1 and f3.
                        if (selectedAssets.contains(asset)) {
                            for (int xx = 0; xx < selectedAssets.size(); xx++) {
                                if (selectedAssets.get(xx).equals(asset)) {
                                    selectedForms.remove(xx);
                                    selectedForms.add(xx, selectedForm);
                                }
                            }
                        } else {
                            selectedForms.add(selectedForm);
                            selectedAssets.add(asset);
                        }
                        listener.onFormsChanged(selectedForms, selectedAssets, position);

                        // A form whose localId is -1 leaves the inspect button disabled and
                        // greyed.
                        holder.inspectButton.setEnabled(selectedForm.getLocalId() != -1);
                        holder.inspectButton.setBackgroundResource(selectedForm.getLocalId() != -1 ? AppResources.DrawableIds.border_raduis_45adff_30dp : AppResources.DrawableIds.border_raduis_4c5c6a_30dp);
                        holder.inspectButton.setTextColor(selectedForm.getLocalId() != -1 ? getContext().getResources().getColor(AppResources.Colors.common_color_45adff) : getContext().getResources().getColor(AppResources.Colors.dvir_4c5c6c_day_afb9c2_night));
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

    }

    // Receives touch, inspect and selection events from the asset rows.
    interface AssetActionListener {
        void onFormTouch(Spinner spinner, MotionEvent event, int position);

        void onInspectAsset(ArrayList<IAsset> assets, ArrayList<DvirForm> forms, int position);

        /**
         * Arguments come as forms then assets, the reverse of onInspectAsset.
         */
        void onFormsChanged(ArrayList<DvirForm> forms, ArrayList<IAsset> assets, int position);
    }

    /**
     * Looks up the four row views once for each inflated row.
     */
    class AssetViewHolder {
        TextView nameText;
        TextView typeText;
        Spinner formSpinner;
        TextView inspectButton;

        public AssetViewHolder(final View view) {
            nameText = (TextView) view.findViewById(AppResources.ViewIds.equipmentNameTv);
            typeText = (TextView) view.findViewById(AppResources.ViewIds.equipmentTypeTv);
            formSpinner = (Spinner) view.findViewById(AppResources.ViewIds.dvirFormSpinner);
            inspectButton = (TextView) view.findViewById(AppResources.ViewIds.inspectAssetBtn);
        }
    }
}
