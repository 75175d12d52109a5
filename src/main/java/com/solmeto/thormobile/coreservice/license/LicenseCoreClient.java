/*
 * Calls the licensing endpoints of the core service and returns LicenseInfo objects through typed
 * callbacks. getLicenseInfo sends a GET with license headers. The two activation methods POST the
 * given LicenseInfo as a JSON body with default headers, plus flags in the query string. Every
 * path parses the response with Gson and reports parse failures directly, while request errors go
 * through HeimdalException.handle before reaching onError. Exceptions thrown while serializing or
 * queueing are caught and sent to the same callback.
 */
package com.solmeto.thormobile.coreservice.license;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.exceptions.HeimdalException;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LicenseCoreClient extends BaseCoreClient implements ILicenseClient
{
    public LicenseCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler)
    {
        super(coreServiceRequestQueue, localStorageHandler, "/api/Licensing/");
    }

    @Override
    public void getLicenseInfo(final ResultCallbackTyped<LicenseInfo> callback) {
        Map<String, String> headers = getLicenseHeaders();
        String url = getUrl("GetLicenseInfo", null);
        // The try covers only the queueing; getLicenseHeaders and getUrl run before it, so their
        // exceptions still reach the caller.
        try
        {
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.GET, url, headers, null,
                    response -> {
                        // If onResult throws, the catch passes that exception to onError as well.
                        try {
                            LicenseInfo result = GsonSerializer.deserialize(response, LicenseInfo.class);
                            callback.onResult(result);
                        } catch (Exception exception) {
                            callback.onError(exception);
                        }
                    }, error -> {
                // Volley errors are converted by HeimdalException.handle first, while the
                // parse-error path above passes the raw exception.
                callback.onError(HeimdalException.handle(error));
            }, "GetLicenseInfo");
        }
        catch (Exception exception)
        {
            callback.onError(exception);
        }
    }

    @Override
    public void activateLicense(LicenseInfo licenseInfo, boolean isInstaller, final ResultCallbackTyped<LicenseInfo> callback) {
        // Start by setting up all the headers for authentication
        Map<String, String> headers = getDefaultHeaders();
        // Create a mapping for the query string
        Map<String, String> params = new HashMap<>();
        // The flag goes into the query string as "true" or "false".
        params.put("isInstaller", Boolean.toString(isInstaller));
        // Get the full URL
        String url = getUrl("ActivateLicense", params);
        // Next step is to attempt sending the request
        try
        {
            // Serialize the license to a JSON string/JSONObject
            String json = GsonSerializer.serialize(licenseInfo, LicenseInfo.class);
            // The Gson string is parsed into the JSONObject body that the request queue takes; a
            // JSONException here lands in the outer catch and reaches onError before any request
            // is sent.
            JSONObject content = new JSONObject(json);
            // Handle the request
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, content,
                    response -> {
                        try {
                            LicenseInfo result = GsonSerializer.deserialize(response, LicenseInfo.class);
                            callback.onResult(result);
                        } catch (Exception exception) {
                            callback.onError(exception);
                        }
                    }, error -> {
                callback.onError(HeimdalException.handle(error));
            }, "GetLicenseInfo");
        }
        catch (Exception exception)
        {
            // Handle any exceptions
            callback.onError(exception);
        }
    }

    @Override
    public void activateTrial(LicenseInfo licenseInfo, int trialProductType, boolean isInstaller, final ResultCallbackTyped<LicenseInfo> callback) {
        // Start by setting up all the headers for authentication
        Map<String, String> headers = getDefaultHeaders();
        // Create a mapping for the query string
        Map<String, String> params = new HashMap<>();
        // For example, trialProductType 2 with isInstaller false yields trialProductType=2 and
        // isInstaller=false as the ActivateTrialLicense query.
        params.put("trialProductType", Integer.toString(trialProductType));
        params.put("isInstaller", Boolean.toString(isInstaller));
        // Get the full URL
        String url = getUrl("ActivateTrialLicense", params);
        // Next step is to attempt sending the request
        try
        {
            // Serialize the license to a JSON string/JSONObject
            String json = GsonSerializer.serialize(licenseInfo, LicenseInfo.class);
            // The whole LicenseInfo becomes the POST body, as in activateLicense, and a failure
            // here skips the network call.
            JSONObject content = new JSONObject(json);
            // Handle the request
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, content,
                    response -> {
                        try {
                            LicenseInfo result = GsonSerializer.deserialize(response, LicenseInfo.class);
                            callback.onResult(result);
                        } catch (Exception exception) {
                            callback.onError(exception);
                        }
                    }, error -> {
                callback.onError(HeimdalException.handle(error));
            }, "GetLicenseInfo");
        }
        catch (Exception exception)
        {
            // Handle any exceptions
            callback.onError(exception);
        }
    }
}
