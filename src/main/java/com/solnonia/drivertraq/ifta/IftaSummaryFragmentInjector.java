/*
 * Static setters that assign IftaSummaryFragment's package-visible dependencies from outside the
 * fragment; each call replaces the previously assigned value.
 */
package com.solnonia.drivertraq.ifta;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.remote.TripInformationFetcher;

public final class IftaSummaryFragmentInjector {
    public static void setDataManager(IftaSummaryFragment fragment,
            TripInformationFetcher dataManager) {
        fragment.dataManager = dataManager;
    }

    public static void setApiClient(IftaSummaryFragment fragment, ApiClient apiClient) {
        fragment.apiClient = apiClient;
    }
}
