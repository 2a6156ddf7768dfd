/*
 * Per-row state shared with VehicleAdapter; a null asset marks the add row.
 */
package com.solnonia.vtlib.vehicle_list;

import com.solnonia.model.IAsset;

public class VehicleRow {
    public IAsset asset;
    public boolean portLayoutVisible;
    public boolean selected;
    public String portType;
}
