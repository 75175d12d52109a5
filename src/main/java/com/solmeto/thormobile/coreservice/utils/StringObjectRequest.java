package com.solmeto.thormobile.coreservice.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Request with a JSON body, given as a JSONObject or as raw JSON text, whose response body is
 * delivered as a plain string. A null body sends no body. HTTP errors reach the error listener as
 * Volley errors that keep the response in networkResponse.
 */
public class StringObjectRequest extends JsonRequest<String> {

    public StringObjectRequest(int method, String url, JSONObject params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, params != null ? params.toString() : null, listener, errorListener);
    }

    public StringObjectRequest(int method, String url, String params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    /**
     * Decodes the body with the response's charset, UTF-8 when none is given. An empty body gives
     * an empty string.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }
}
