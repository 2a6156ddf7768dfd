package com.solnonia.vtlib.media;

import android.net.Uri;

import com.solnonia.vtlib.model.impl.Model;

import java.io.File;

/**
 * A photo or file attached to a model (DVIR point, document, work order ...), kept on the device
 * at its absolute path and referenced by the local id of the model it belongs to.
 */
public class Media extends Model {

    private String path;
    private long modelReferenceId;

    public Media() {
    }

    /**
     * A media for the file a capture was written to; the path is the uri's path.
     */
    public Media(Uri uri) {
        this.path = uri.getPath();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The last segment of the path, e.g. "sig.jpg" for "/data/media/sig.jpg"; null without a path.
     */
    public String getFileName() {
        return path != null ? new File(path).getName() : null;
    }

    public long getModelReferenceId() {
        return modelReferenceId;
    }

    public void setModelReferenceId(long modelReferenceId) {
        this.modelReferenceId = modelReferenceId;
    }
}
