/*
 * Each static setter writes one package-visible collaborator field of the given LogUploader, which
 * lets these fields be assigned from outside the class. No checks are made, so a null argument is
 * stored as given and later calls on that field will fail.
 */
package com.solnonia.vtlib.util;

import com.solnonia.vtlib.remote.DataCollectionLogClient;
import com.solnonia.vtlib.remote.DriverTripClient;
import com.solnonia.vtlib.remote.LogDownloader;
import com.solnonia.vtlib.remote.TripInformationUploader;

public final class LogUploaderInjector {
    public static void setFileLogSender(LogUploader instance,
            DataCollectionLogClient fileLogSender) {
        instance.fileLogSender = fileLogSender;
    }

    public static void setDataSender(LogUploader instance, TripInformationUploader dataSender) {
        instance.dataSender = dataSender;
    }

    public static void setEventSender(LogUploader instance, LogDownloader eventSender) {
        instance.eventSender = eventSender;
    }

    public static void setLogListSender(LogUploader instance, DriverTripClient logListSender) {
        instance.logListSender = logListSender;
    }

    public static void setAssetRepository(LogUploader instance, AssetManager assetRepository) {
        instance.assetRepository = assetRepository;
    }
}
