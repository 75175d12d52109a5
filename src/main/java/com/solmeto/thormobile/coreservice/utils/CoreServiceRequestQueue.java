/*
 * Wraps one process-wide Volley RequestQueue: callers get the single instance, enqueue requests
 * with their own headers and tag, and cancel by tag. The three add methods differ only in the
 * request body (a JSONObject or a prebuilt string) and in the response type handed to the listener
 * (a string or a list of strings). Each one overrides getHeaders, so the caller's map is sent
 * exactly as given.
 */
package com.solmeto.thormobile.coreservice.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CoreServiceRequestQueue {
    public static final String TAG = "CoreServiceRequest";

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile CoreServiceRequestQueue INSTANCE;
    private RequestQueue mRequestQueue;

    private CoreServiceRequestQueue(Context context) {
        // The application context is kept, so the queue does not hold on to the Activity or
        // Service that first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used, and later calls return the existing instance whatever
     * they pass. The synchronized block and the second null check stop two racing threads from
     * each creating a queue.
     */
    public static CoreServiceRequestQueue getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (CoreServiceRequestQueue.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CoreServiceRequestQueue(context);
                }
            }
        }

        return INSTANCE;
    }

    public void addStringObjectRequest(final int method, final String url, final Map<String, String> headers, final JSONObject params, final Response.Listener<String> listener, final Response.ErrorListener errorListener, String tag) {
        StringObjectRequest stringObjectRequest = new StringObjectRequest(method, url, params, listener, errorListener) {
            /**
             * Passing some headers to the request
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // A null or empty tag falls back to TAG, so untagged requests can still be cancelled
        // together with cancelRequest(TAG).
        String requestTag = TAG;
        if (!TextUtils.isEmpty(tag)) {
            requestTag = tag;
        }

        stringObjectRequest.setTag(requestTag);

        try {
            mRequestQueue.add(stringObjectRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Same as addStringObjectRequest, except that the body is passed as an already serialized
     * string.
     */
    public void addStringObjectRequestArray(final int method, final String url, final Map<String, String> headers, final String params, final Response.Listener<String> listener, final Response.ErrorListener errorListener, String tag) {
        StringObjectRequest stringObjectRequest = new StringObjectRequest(method, url, params, listener, errorListener) {
            /**
             * Passing some headers to the request
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        String requestTag = TAG;
        if (!TextUtils.isEmpty(tag)) {
            requestTag = tag;
        }

        stringObjectRequest.setTag(requestTag);

        try {
            mRequestQueue.add(stringObjectRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Here the listener receives the response as a list of strings rather than one string.
     */
    public void addStringArrayRequest(final int method, final String url, final Map<String, String> headers, final JSONObject params, final Response.Listener<List<String>> listener, final Response.ErrorListener errorListener, String tag) {
        StringArrayRequest stringArrayRequest = new StringArrayRequest(method, url, params, listener, errorListener) {
            /**
             * Passing some headers to the request
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        String requestTag = TAG;
        if (!TextUtils.isEmpty(tag)) {
            requestTag = tag;
        }

        stringArrayRequest.setTag(requestTag);

        try {
            mRequestQueue.add(stringArrayRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels every queued or in-flight request carrying this tag. Volley compares tags by
     * reference, so pass the same object that was used when adding the request.
     */
    public void cancelRequest(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
