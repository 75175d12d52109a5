package com.solmeto.thormobile.domain.antivirus;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class AVPolicyAction {
    public String value;
    public int type;
    public int targetType;

    public AVPolicyAction() { }

    public AVPolicyAction(String value, int type, int targetType) {
        this.value = value;
        this.type = type;
        this.targetType = targetType;
    }

    /**
     * Two actions match when type and targetType are equal and value differs at most in letter
     * case, e.g. "a.apk" and "A.APK"; two null values match too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AVPolicyAction that = (AVPolicyAction) o;
        return type == that.type &&
                targetType == that.targetType &&
                Objects.equals(value == null ? null : value.toLowerCase(),
                        that.value == null ? null : that.value.toLowerCase());
    }

    @Override
    public int hashCode() {
        // Hashes the lower-case value, as equals compares it.
        return Objects.hash(value == null ? null : value.toLowerCase(), type, targetType);
    }

    /**
     * JSON form through the shared serializer, keyed to this class.
     */
    @Override
    public String toString() {
        return GsonSerializer.serialize(this, AVPolicyAction.class);
    }
}
