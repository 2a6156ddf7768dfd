/*
 * Shows the foreground driver's equipment in a list backed by an AssetAdapter over a list that
 * this fragment owns. The injected EquipmentManager is started in onStart and stopped in onStop.
 * While it runs, it delivers each fresh load to onAssetsLoaded, which replaces the list's content
 * and refreshes the adapter. A tap on a row opens NewEquipmentDialog for that asset's local id,
 * and the add button opens the dialog empty.
 */
package com.solnonia.drivertraq.equipment.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnonia.drivertraq.equipment.dialog.NewEquipmentDialog;
import com.solnonia.drivertraq.equipment.manage.core.EquipmentManager;
import com.solnonia.drivertraq.equipment.manage.core.EquipmentManagerOwner;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The driver's equipment: lists the assets, opens one in the equipment dialog to modify it, and
 * adds a new one with the same dialog. The list follows every change of the asset table.
 */
public class EquipmentManageFragment extends BaseFragment implements EquipmentManagerOwner {

    /**
     * Shared by the edit dialog and the add dialog.
     */
    private static final String EQUIPMENT_DIALOG_TAG = "equipmentDialog";

    @Inject public EquipmentManager equipmentManager;

    /**
     * The adapter keeps this list by reference, so filling it and then notifying the adapter
     * updates the rows.
     */
    private final List<IAsset> assets = new ArrayList<>();
    private AssetAdapter adapter;

    public static EquipmentManageFragment newInstance() {
        return new EquipmentManageFragment();
    }

    @Override
    protected void onComponentReady(AppComponent applicationComponent) {
        applicationComponent.getEquipmentManageInjectorBuilder()
                .equipmentManageFragment(this)
                .build()
                .inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_equipment_manage, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.equipment_list);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        adapter = new AssetAdapter(getActivity(), R.layout.switchtruck_spinner_item, assets);
        listView.setAdapter(adapter);
        // Reads the item through the adapter, so the position refers to the filtered rows rather
        // than to assets.
        listView.setOnItemClickListener((parent, view, position, id) ->
                NewEquipmentDialog.createForEdit(adapter.getItem(position).getLocalId())
                        .show(getFragmentManager(), EQUIPMENT_DIALOG_TAG));
        rootView.findViewById(R.id.btn_add_equipment).setOnClickListener(v ->
                NewEquipmentDialog.createNew().show(getFragmentManager(), EQUIPMENT_DIALOG_TAG));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        equipmentManager.start();
        // The sync is requested after start, so the observer is already registered when the sync
        // changes the asset table.
        equipmentManager.requestSync();
    }

    @Override
    public void onStop() {
        equipmentManager.stop();
        super.onStop();
    }

    @Override
    public void onAssetsLoaded(List<IAsset> loaded) {
        // Clears and refills the list in place; giving the adapter a new list object instead would
        // leave it showing the old one.
        assets.clear();
        assets.addAll(loaded);
        adapter.notifyDataSetChanged();
    }
}
