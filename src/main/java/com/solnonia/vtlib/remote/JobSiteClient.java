/*
 * Binds the generic API request base to JobSite at the given endpoint, with Gson list conversion.
 */
package com.solnonia.vtlib.remote;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.JobSite;

public class JobSiteClient extends BaseApiRequest<JobSite> {
    public JobSiteClient(String endpoint, ApiClient apiClient, Gson gson) {
        super(apiClient, endpoint, new GsonConverter<>(JobSite.class, gson));
    }
}
