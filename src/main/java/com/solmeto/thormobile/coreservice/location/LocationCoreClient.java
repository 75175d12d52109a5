/*
 * Sends a DeviceLocation to the core service as a JSON PUT and reports only success or failure,
 * ignoring the response body. Both outcomes are handed to AsyncTask.execute, so the caller's
 * callback runs on a background thread rather than on the thread that delivers the request queue's
 * listeners.
 */
package com.solmeto.thormobile.coreservice.location;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.devicemanagement.DeviceLocation;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Map;

import org.json.JSONObject;

public class LocationCoreClient extends BaseCoreClient implements ILocationClient {
    public LocationCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler)
    {
        super(coreServiceRequestQueue, localStorageHandler, "/api/mobile/Location/");
    }

    @Override
    public void updateLocation(DeviceLocation location, final ResultCallback callback) {
        // The try covers building the headers and URL and converting the location to a JSONObject,
        // so any failure there calls onError at once on the calling thread.
        try
        {
            Map<String, String> headers = getLicenseHeaders();
            String url = getUrl("UpdateLocation", null);
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.PUT, url, headers, new JSONObject(GsonSerializer.serialize(location, DeviceLocation.class)),
                response -> AsyncTask.execute(() -> {
                    try {
                        // The response content is never read; reaching this listener is enough to
                        // report success.
                        callback.onSuccess();
                    } catch (Exception exception) {
                        callback.onError(exception);
                    }
                }), error -> AsyncTask.execute(() -> {
                    callback.onError(error);
                }), "UpdateLocation");
        }
        catch (Exception exception)
        {
            callback.onError(exception);
        }
    }
}
