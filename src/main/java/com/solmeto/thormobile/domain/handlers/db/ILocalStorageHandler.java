/*
 * Key-based object storage; the Class argument tells saveObject and getObject which type to
 * convert to and from.
 */
package com.solmeto.thormobile.domain.handlers.db;

public interface ILocalStorageHandler {
    boolean exist(String key);
    <T> void saveObject(String key, T value, Class<T> type);
    <T> T getObject(String key, Class<T> type);
    void deleteObject(String key);
}
