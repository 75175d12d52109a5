package com.solmeto.thormobile.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/**
 * JSON conversion for everything stored locally or exchanged with the core service. All dates
 * use one format, DATE_FORMAT.
 */
public class GsonSerializer {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    public static <T> String serialize(T object, Class<T> type) {
        return gson.toJson(object, type);
    }

    public static String serialize(Object object) {
        return gson.toJson(object);
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T deserialize(byte[] json, Class<T> type) {
        return deserialize(new String(json, StandardCharsets.UTF_8), type);
    }
}
