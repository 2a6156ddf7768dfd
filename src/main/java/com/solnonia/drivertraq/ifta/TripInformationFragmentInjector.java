/*
 * Static hook that assigns TripInformationFragment's package-visible fetcher from outside; each
 * call replaces the previous one.
 */
package com.solnonia.drivertraq.ifta;

import com.solnonia.vtlib.remote.TripInformationFetcher;

public final class TripInformationFragmentInjector {
    public static void setDataManager(TripInformationFragment fragment,
            TripInformationFetcher dataManager) {
        fragment.dataManager = dataManager;
    }
}
