package com.solmeto.thormobile.coreservice.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request whose response is a JSON array, delivered as a list holding each element as its own JSON
 * text, e.g. [{"a":1},{"a":2}] gives "{"a":1}" and "{"a":2}". An empty body gives an empty list,
 * and a body that is not a JSON array goes to the error listener as a ParseError. HTTP errors
 * reach the error listener as Volley errors that keep the response in networkResponse.
 */
public class StringArrayRequest extends JsonRequest<List<String>> {

    public StringArrayRequest(int method, String url, JSONObject params, Response.Listener<List<String>> listener, Response.ErrorListener errorListener) {
        super(method, url, params != null ? params.toString() : null, listener, errorListener);
    }

    @Override
    protected Response<List<String>> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            List<String> elements = new ArrayList<>();
            if (!body.trim().isEmpty()) {
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    Object element = array.get(i);
                    // A string element is quoted again, so every entry stays valid JSON text.
                    elements.add(element instanceof String ? JSONObject.quote((String) element) : element.toString());
                }
            }
            return Response.success(elements, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
