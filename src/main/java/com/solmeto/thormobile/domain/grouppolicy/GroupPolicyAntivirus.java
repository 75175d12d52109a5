/*
 * Antivirus section of a group policy: an enable flag, an update interval and a list of actions,
 * compared by value.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.domain.antivirus.AVPolicyAction;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupPolicyAntivirus {
    public boolean shouldEnableAntivirus;
    public long updatesCheckInterval;
    /**
     * The list starts empty instead of null.
     */
    public List<AVPolicyAction> avPolicyActions = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicyAntivirus that = (GroupPolicyAntivirus) o;
        // List equality goes element by element in order, using each AVPolicyAction's equals, so
        // the same actions in a different order are unequal.
        return shouldEnableAntivirus == that.shouldEnableAntivirus &&
                updatesCheckInterval == that.updatesCheckInterval &&
                Objects.equals(avPolicyActions, that.avPolicyActions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shouldEnableAntivirus, updatesCheckInterval, avPolicyActions);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicyAntivirus.class);
    }
}
