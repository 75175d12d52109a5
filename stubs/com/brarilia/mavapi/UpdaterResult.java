/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.UpdaterResult (the native engine can't be
 * had): the answers of the stand-in Updater.
 */
package com.brarilia.mavapi;

public enum UpdaterResult {
    /** A signature list of another version was verified and loaded. */
    UPDATED,
    /** The loaded signature list already has the version the update info names. */
    UP_TO_DATE,
    /** The update info or a file it lists is missing or fails its checks. */
    ERROR
}
