package com.solnonia.model;

/**
 * The group an asset belongs to on the server.
 */
public interface IAssetGroup extends IModel {

    String getName();
    void setName(String name);
    boolean getUseImage();
    void setUseImage(boolean useImage);
}
