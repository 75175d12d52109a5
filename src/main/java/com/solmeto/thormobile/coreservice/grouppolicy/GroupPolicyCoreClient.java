/*
 * Fetches the group policy from the core service with an HTTP GET and returns it through a typed
 * callback. Both methods build license headers and a URL with getUrl, queue a string request on
 * the shared CoreServiceRequestQueue, and turn the response body into a GroupPolicy with Gson.
 * Parse failures and request errors both end in callback.onError. tryGetPolicy differs only in
 * sending the caller's latest known policy id and timestamp as query parameters.
 */
package com.solmeto.thormobile.coreservice.grouppolicy;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GroupPolicyCoreClient extends BaseCoreClient implements IGroupPolicyClient
{
    public GroupPolicyCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler)
    {
        // Binds the client to the shared request queue and local storage handler, with the policy
        // API path as its base.
        super(coreServiceRequestQueue, localStorageHandler, "/api/android/PolicyAndroid/");
    }

    @Override
    public void getPolicy(final ResultCallbackTyped<GroupPolicy> callback) {
        Map<String, String> headers = getLicenseHeaders();
        String url = getUrl("GetPolicy", null);
        mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.GET, url, headers, null,
                response -> {
                    // Deserialization and onResult share one try, so an exception from either goes
                    // to onError; if onResult itself throws, the same callback is then told of an
                    // error.
                    try {
                        GroupPolicy result = GsonSerializer.deserialize(response, GroupPolicy.class);
                        callback.onResult(result);
                    } catch (Exception exception) {
                        callback.onError(exception);
                    }
                }, error -> {
                    callback.onError(error);
                }, "GetLicenseInfo");
    }

    @Override
    public void tryGetPolicy(Integer latestPolicyId, Date latestPolicyTimestamp, final ResultCallbackTyped<GroupPolicy> callback) {
        Map<String, String> headers = getLicenseHeaders();
        Map<String, String> params = new HashMap<>();
        // A null id or timestamp is sent as the literal text "null" rather than left out; for
        // example, id 42 with no timestamp gives LatestPolicyId=42 and LatestPolicyTimestamp=null.
        params.put("LatestPolicyId", latestPolicyId != null ? Integer.toString(latestPolicyId) : "null");
        params.put("LatestPolicyTimestamp", latestPolicyTimestamp != null ? DateFormatter.formatUTC(latestPolicyTimestamp) : "null");
        String url = getUrl("GetPolicy", params);
        mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.GET, url, headers, null,
                response -> {
                    try {
                        GroupPolicy result = GsonSerializer.deserialize(response, GroupPolicy.class);
                        callback.onResult(result);
                    } catch (Exception exception) {
                        callback.onError(exception);
                    }
                }, error -> {
                    callback.onError(error);
                }, "GetLicenseInfo");
    }
}
