package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IAssetGroup;

/**
 * An asset's group: its name and whether its assets show their image. Stored serialized with
 * the asset.
 */
public class AssetGroup extends Model implements IAssetGroup {

    private String name;
    private boolean useImage;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean getUseImage() {
        return useImage;
    }

    @Override
    public void setUseImage(boolean useImage) {
        this.useImage = useImage;
    }
}
