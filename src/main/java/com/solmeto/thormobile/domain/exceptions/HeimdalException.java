/*
 * Error body as sent by the server, plus static helpers. One turns a VolleyError's response body
 * into a plain Exception carrying the numeric error code. The other maps a code string to a
 * localized message resource. A caller can pass the message of handle's result to getErrorMessage.
 */
package com.solmeto.thormobile.domain.exceptions;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.domain.exceptions.enums.LicenseErrorCode;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class HeimdalException {
    /**
     * Gson fills this field from the JSON key "ErrorCode".
     */
    @SerializedName("ErrorCode")
    public int errorCode;

    @SerializedName("ErrorMessage")
    public String errorMessage;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HeimdalException that = (HeimdalException) o;
        return Objects.equals(errorCode, that.errorCode) &&
                Objects.equals(errorMessage, that.errorMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorCode, errorMessage);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, HeimdalException.class);
    }

    /**
     * errorCode must not be null, because a switch on a null String throws NullPointerException.
     * Some codes share a message: "102" and "103" both give errorMessage_expired. Unlisted codes
     * such as "001", "403" or "0" fall to errorMessage_cannotActivate.
     */
    public static String getErrorMessage(Context context, String errorCode) {
        switch (errorCode) {
            case LicenseErrorCode.LicenseNotFound:
            case LicenseErrorCode.LicenseInvalid:
                return context.getString(R.string.errorMessage_invalidKey);
            case LicenseErrorCode.LicenseForDeviceIsExpired:
            case LicenseErrorCode.LicenseIsExpired:
                return context.getString(R.string.errorMessage_expired);
            case LicenseErrorCode.LicenseRevokedClient:
            case LicenseErrorCode.LicenseProInvalidClient:
                return context.getString(R.string.errorMessage_deviceRevoked);
            case LicenseErrorCode.LicenseMaxNumberOfClients:
                return context.getString(R.string.errorMessage_maxNumberExceeded);
            case LicenseErrorCode.TrialLicenseExpired:
                return context.getString(R.string.errorMessage_trialExpired);
            case LicenseErrorCode.TrialLicensePCUsed:
                return context.getString(R.string.errorMessage_trialLimitExceeded);
            case LicenseErrorCode.TrialLicenseEmailUsed:
                return context.getString(R.string.errorMessage_trialEmailUsed);
            default:
                return context.getString(R.string.errorMessage_cannotActivate);
        }
    }

    /**
     * Only a VolleyError whose response has a body is converted. For a body such as
     * {"ErrorCode":101} the result is a new Exception whose message is "101", which
     * getErrorMessage maps to errorMessage_invalidKey. Every other exception comes back as the
     * same object.
     */
    public static Exception handle(Exception exception) {
        Exception error = exception;
        if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;

            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                HeimdalException heimdalException = GsonSerializer
                        .deserialize(volleyError.networkResponse.data, HeimdalException.class);

                // If the body does not yield an object, the original VolleyError is returned as
                // is.
                if (heimdalException != null) {
                    // The new Exception holds only the code text. The original error and its error
                    // message are not attached.
                    error = new Exception(Integer.toString(heimdalException.errorCode));
                }
            }
        }
        return error;
    }
}
