/*
 * Base for core-service clients. It fixes each client's base URL at construction, builds request
 * URLs with an optional query string, and supplies header maps, one of which carries the stored
 * license as JSON. Subclasses pass the built URL and headers to the shared request queue.
 */
package com.solmeto.thormobile.coreservice.utils;

import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseCoreClient {
    protected ILocalStorageHandler mLocalStorageHandler;
    protected CoreServiceRequestQueue mCoreServiceRequestQueue;
    private String mBaseUrl;

    public BaseCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler, String endpointPath) {
        mLocalStorageHandler = localStorageHandler;
        mCoreServiceRequestQueue = coreServiceRequestQueue;

        // The system property "coreservice.url" overrides the built-in host. endpointPath is
        // appended once here, so getUrl only has to add the action path.
        mBaseUrl = System.getProperty("coreservice.url", "https://rc-coreservice.example") + endpointPath;
    }

    protected Map<String, String> getDefaultHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        return params;
    }

    protected Map<String, String> getLicenseHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        // The license is looked up in local storage on every call, so a newly stored license is
        // sent with the next request.
        params.put("licenseInfo", GsonSerializer.serialize(getLicense(), LicenseInfo.class));
        return params;
    }

    protected String getUrl(String actionPath, Map<String, String> queryParams) {
        String url = mBaseUrl + actionPath;
        if (queryParams != null && queryParams.size() > 0) {
            url += "?";
            int index = 1;
            for (Map.Entry<String, String> paramItem : queryParams.entrySet()) {
                url += paramItem.getKey() + "=" + paramItem.getValue();
                // "&" is added only between entries, never after the last one. For {a=1, b=2} the
                // URL ends "?a=1&b=2", in the map's iteration order, while a single entry gives
                // "?a=1".
                if (index < queryParams.size()) {
                    url += "&";
                }
                index++;
            }
        }
        return url;
    }

    private LicenseInfo getLicense() {
        return mLocalStorageHandler.getObject("LicenseInfo", LicenseInfo.class);
    }
}
