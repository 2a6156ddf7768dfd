/*
 * Static tables that map enum ordinals to small case numbers, so code can switch on
 * ActionHelper.ActionType and AssetType through an int. Each array is sized by values().length, so
 * every ordinal is a valid index. Any constant not assigned below maps to 0.
 */
package com.solnonia.drivertraq.main;

import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.util.ActionHelper;

public final class EnumSwitchMaps {

    /**
     * Example: DVIR maps to 2, and any action other than DOCUMENT, DVIR or DATA_TRANSFER maps to
     * 0.
     */
    public static final int[] actionTypeSwitchMap = new int[ActionHelper.ActionType.values().length];
    public static final int[] codriverActionSwitchMap;
    public static final int[] assetTypeSwitchMap;

    static {
        actionTypeSwitchMap[ActionHelper.ActionType.DOCUMENT.ordinal()] = 1;
        actionTypeSwitchMap[ActionHelper.ActionType.DVIR.ordinal()] = 2;
        actionTypeSwitchMap[ActionHelper.ActionType.DATA_TRANSFER.ordinal()] = 3;
        // This table covers the same ActionType enum, but only the two codriver actions get
        // non-zero values.
        codriverActionSwitchMap = new int[ActionHelper.ActionType.values().length];
        codriverActionSwitchMap[ActionHelper.ActionType.LOGON_CODRIVER.ordinal()] = 1;
        codriverActionSwitchMap[ActionHelper.ActionType.SWITCH_CODRIVER.ordinal()] = 2;
        assetTypeSwitchMap = new int[AssetType.values().length];
        assetTypeSwitchMap[AssetType.Trailer.ordinal()] = 1;
        assetTypeSwitchMap[AssetType.Vehicle.ordinal()] = 2;
    }
}
