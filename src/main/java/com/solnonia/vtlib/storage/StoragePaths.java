/*
 * Builds fixed directory paths under the external storage root, computed once when the class is
 * first loaded. dataDir and dataDirAlias hold the same path.
 */
package com.solnonia.vtlib.storage;

import android.os.Environment;

import java.io.File;

/**
 * Centralized paths for file storage used by the application.
 */
public class StoragePaths {
    /**
     * Read during class initialization, so every path reflects the storage root at that moment.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String logsDir = externalStorageDir + File.separator + "Acme ELD Logs";
    public static final String dataDir = externalStorageDir + File.separator + "Acme ELD Datas";
    public static final String dataDirAlias = externalStorageDir + File.separator + "Acme ELD Datas";
    public static final String unidentifiedDir = externalStorageDir + File.separator + "Acme ELD Unidentified";
    public static final String rootDir = externalStorageDir + File.separator + "Acme ELD";
}
