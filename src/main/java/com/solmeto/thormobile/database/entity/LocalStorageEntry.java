/*
 * Holds one string key and its string value; the only constructor takes both.
 */
package com.solmeto.thormobile.database.entity;

public class LocalStorageEntry {
    public String keyName;
    public String value;

    public LocalStorageEntry(String keyName, String value) {
        this.keyName = keyName;
        this.value = value;
    }
}
