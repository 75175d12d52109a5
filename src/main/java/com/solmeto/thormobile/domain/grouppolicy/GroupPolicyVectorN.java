/*
 * One-flag section of a group policy, compared and hashed by that flag alone.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class GroupPolicyVectorN {
    public boolean shouldEnableVectorN;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicyVectorN that = (GroupPolicyVectorN) o;
        // Two instances are equal exactly when both flags hold the same boolean.
        return shouldEnableVectorN == that.shouldEnableVectorN;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shouldEnableVectorN);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicyVectorN.class);
    }
}
