/*
 * Backs a RecyclerView for choosing one vehicle and, when it has none, a port type. A VehicleRow
 * with a null asset is drawn as an add-vehicle item; the others show name, VIN, a checkmark and a
 * port chooser. Taps write their outcome into the row's own fields, so a rebind redraws the same
 * state, and selectedRow holds the most recently chosen row. A tap on a different row first clears
 * the old one through clearRowState, then the listener is told of the change.
 */
package com.solnonia.vtlib.vehicle_list;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;

import java.util.ArrayList;
import java.util.List;

public class VehicleAdapter extends RecyclerView.Adapter {

    /**
     * Optional; every callback is skipped while it is null.
     */
    private VehicleSelectionListener listener;
    private List<VehicleRow> rows = new ArrayList<>();

    private final int viewTypeVehicle = 0;
    private final int viewTypeAdd = 1;

    /**
     * The row chosen by the last tap or by a single-vehicle bind, null after a deselect; rows are
     * matched against it by asset local id.
     */
    private VehicleRow selectedRow;

    public VehicleRow getSelectedRow() {
        return selectedRow;
    }

    /**
     * Clears and refills the adapter's own list, so later changes to the caller's list do not
     * reach the adapter; addAll on a null argument throws.
     */
    public void setItems(List<VehicleRow> rows) {
        if (this.rows != null) this.rows.clear();
        this.rows.addAll(rows);
    }

    public void setListener(VehicleSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Picks the layout and holder class from getItemViewType's result.
       if(viewType == viewTypeVehicle) {
           View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layout.vehicle_item_layout, null);
           return new VehicleViewHolder(view);
       }
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layout.add_new_vehicle_layout, null);
       return new AddVehicleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VehicleRow row = rows.get(position);
        // Add-vehicle holders need no binding; their click listener is set once in their
        // constructor.
        if(holder instanceof VehicleViewHolder) {
            ((VehicleViewHolder) holder).bind(row);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row with a null asset gets the add type 1; any other row gets type 0.
        return rows.get(position).asset == null ? viewTypeAdd : viewTypeVehicle;
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    /**
     * Resets a row that lost the selection and redraws every item, so that row's holder rebinds
     * with the checkmark off, the chooser hidden and no port type.
     */
    private void clearRowState(VehicleRow row) {
        row.selected = false;
        row.portLayoutVisible = false;
        row.portType = "";
        notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Holds one vehicle item; bind fills its views from the row and attaches click listeners that
     * capture that row and its asset.
     */
    class VehicleViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout nameLayout;
        private TextView nameView;
        private TextView vinView;
        private ImageView selectedIcon;

        private LinearLayout portTypeLayout;
        private ImageView pin6Icon;
        private ImageView pin9Icon;
        private ImageView obdIcon;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(AppResources.ViewIds.vehicle_name);
            vinView = itemView.findViewById(AppResources.ViewIds.vehicle_vin);
            portTypeLayout = itemView.findViewById(AppResources.ViewIds.eld_port_type_layout);
            pin6Icon = itemView.findViewById(AppResources.ViewIds.eld_port_type_pin6);
            pin9Icon = itemView.findViewById(AppResources.ViewIds.eld_port_type_pin9);
            obdIcon = itemView.findViewById(AppResources.ViewIds.eld_port_type_obdii);
            nameLayout = itemView.findViewById(AppResources.ViewIds.vehicle_name_layout);
            selectedIcon = itemView.findViewById(AppResources.ViewIds.selected_image);
        }

        /**
         * Leaves exactly one of the three port icons selected: the one passed in.
         */
        private void selectPortIcon(ImageView icon) {
            pin6Icon.setSelected(false);
            pin9Icon.setSelected(false);
            obdIcon.setSelected(false);
            icon.setSelected(true);
        }

        public void bind(final VehicleRow row) {

            // A null row or asset returns before any view is set, so the holder keeps its previous
            // content.
            if(row == null) return;
            final IAsset asset = row.asset;
            if(asset == null) return;

            nameView.setText(asset.getName());
            // Strips one leading "-" from a non-empty VIN before showing it. For example,
            // "-1N4AL21E77N469459" is shown as "1N4AL21E77N469459". An empty or null VIN is
            // passed through unchanged.
            vinView.setText(TextUtils.isEmpty(asset.getVin()) ? asset.getVin() : asset.getVin().startsWith("-") ? asset.getVin().substring(1) : asset.getVin());

            // The checkmark and chooser are redrawn from the row's flags on each bind, so a
            // recycled holder does not keep another row's state.
            if (row.selected) selectedIcon.setSelected(true);
            else selectedIcon.setSelected(false);

            // Icons are redrawn on bind from row.portType, so an earlier pick stays shown.
            pin6Icon.setSelected(PortType.PIN6.getLabel().equals(row.portType));
            pin9Icon.setSelected(PortType.PIN9.getLabel().equals(row.portType));
            obdIcon.setSelected(PortType.OBD2.getLabel().equals(row.portType));

            if(row.portLayoutVisible) portTypeLayout.setVisibility(View.VISIBLE);
            else portTypeLayout.setVisibility(View.GONE);

            // A single vehicle is forced selected and its checkmark disabled. selectedRow is set,
            // but row.selected is left unchanged. The port chooser opens only when the asset has
            // no port type.
            selectedIcon.setEnabled(true);
            if(rows.size() == 1) {
                selectedIcon.setSelected(true);
                selectedIcon.setEnabled(false);
                if(TextUtils.isEmpty(asset.getPortType())) portTypeLayout.setVisibility(View.VISIBLE);
                selectedRow = row;
            }

            // Listeners are reattached on each bind so they capture the current row. Picking a
            // port only stores its label, such as "PIN6", in row.portType and does not notify the
            // listener.
            pin6Icon.setOnClickListener(view -> {
                selectPortIcon(pin6Icon);
                row.portType = PortType.PIN6.getLabel();
            });

            pin9Icon.setOnClickListener(view -> {
                selectPortIcon(pin9Icon);
                row.portType = PortType.PIN9.getLabel();
            });

            obdIcon.setOnClickListener(view -> {
                selectPortIcon(obdIcon);
                row.portType = PortType.OBD2.getLabel();
            });

            nameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When another asset's row holds the selection it is cleared first; tapping
                    // the already selected row skips this step.
                    if (selectedRow != null && selectedRow.asset.getLocalId() != asset.getLocalId()) {
                        clearRowState(selectedRow);
                    }

                    // With no port type, selection and chooser visibility each flip from their
                    // own current state, so they can get out of step.
                    if (TextUtils.isEmpty(asset.getPortType())) {
                        if (!row.selected) {
                            selectedIcon.setSelected(true);
                            row.selected = true;
                            selectedRow = row;
                        } else {
                            selectedIcon.setSelected(false);
                            row.selected = false;
                            selectedRow = null;
                        }
                        if (row.portLayoutVisible) {
                            portTypeLayout.setVisibility(View.GONE);
                            row.portLayoutVisible = false;
                        } else {
                            portTypeLayout.setVisibility(View.VISIBLE);
                            row.portLayoutVisible = true;
                        }
                        // The listener runs after selectedRow is updated, so getSelectedRow
                        // already returns the new choice, or null after a deselect.
                        if (listener != null) listener.onSelectionChanged();
                    } else {
                        // With a port type, a tap never opens the port chooser; it can only
                        // hide it.
                        if (row.selected) {
                            selectedIcon.setSelected(false);
                            row.selected = false;
                            selectedRow = null;
                        } else {
                            selectedIcon.setSelected(true);
                            row.selected= true;
                            selectedRow = row;
                        }
                        if(row.portLayoutVisible) {
                            portTypeLayout.setVisibility(View.GONE);
                            row.portLayoutVisible = false;
                        }
                        if (listener != null) listener.onSelectionChanged();
                    }
                }
            });

            // Uses the same clearing step as the name tap, but here the chooser follows the
            // selection instead of flipping on its own.
            selectedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedRow != null && selectedRow.asset.getLocalId() != asset.getLocalId()) {
                        clearRowState(selectedRow);
                    }
                    // Deselecting always hides the chooser. Selecting opens it only for assets
                    // without a port type.
                    if (row.selected) {
                        selectedIcon.setSelected(false);
                        row.selected = false;
                        portTypeLayout.setVisibility(View.GONE);
                        row.portLayoutVisible = false;
                        selectedRow = null;
                    } else {
                        selectedRow = row;
                        selectedIcon.setSelected(true);
                        row.selected = true;
                        if(TextUtils.isEmpty(asset.getPortType())) {
                            portTypeLayout.setVisibility(View.VISIBLE);
                            row.portLayoutVisible = true;
                        }
                    }
                    if(listener != null) listener.onSelectionChanged();
                }
            });
        }
    }

    /**
     * The add item has no data to bind; its whole view forwards taps to onAddVehicleClicked.
     */
    class AddVehicleViewHolder extends RecyclerView.ViewHolder {

        public AddVehicleViewHolder(View view) {
            super(view);
            view.setOnClickListener(view1 -> {
                if(listener != null) listener.onAddVehicleClicked();
            });
        }
    }


    /**
     * onSelectionChanged fires after each tap on a vehicle's name area or checkmark, never after a
     * port icon tap; onAddVehicleClicked fires on a tap of the add item.
     */
    public interface VehicleSelectionListener {
        void onAddVehicleClicked();

        void onSelectionChanged();
    }

}
