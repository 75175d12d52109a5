/*
 * Root of a policy tree that holds an id, a change date and one section object per feature area.
 * Equality and hashing run down into every section's own equals and hashCode. toString prints the
 * whole tree as JSON.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class GroupPolicy {
    public int id;
    /**
     * The default is one millisecond after the epoch, not null, so a fresh policy always has a
     * date to compare.
     */
    public Date lastModifiedDate = new Date(1);
    /**
     * Each section starts as a new instance, so callers can read it without null checks unless it
     * is later set to null.
     */
    public GroupPolicyGeneral groupPolicyGeneral = new GroupPolicyGeneral();
    public GroupPolicyDLG groupPolicyDLG = new GroupPolicyDLG();
    public GroupPolicyVectorN groupPolicyVectorN = new GroupPolicyVectorN();
    public GroupPolicyAntivirus groupPolicyAntivirus = new GroupPolicyAntivirus();
    public GroupPolicyDeviceManagement groupPolicyDeviceManagement = new GroupPolicyDeviceManagement();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicy that = (GroupPolicy) o;
        // This is a deep comparison, because each section's own equals decides its part. A change
        // to one section's equals changes the result here too.
        return id == that.id &&
                Objects.equals(lastModifiedDate, that.lastModifiedDate) &&
                Objects.equals(groupPolicyGeneral, that.groupPolicyGeneral) &&
                Objects.equals(groupPolicyDLG, that.groupPolicyDLG) &&
                Objects.equals(groupPolicyVectorN, that.groupPolicyVectorN) &&
                Objects.equals(groupPolicyAntivirus, that.groupPolicyAntivirus) &&
                Objects.equals(groupPolicyDeviceManagement, that.groupPolicyDeviceManagement);
    }

    @Override
    public int hashCode() {
        // The hash covers the same seven fields as equals.
        return Objects.hash(id, lastModifiedDate, groupPolicyGeneral, groupPolicyDLG, groupPolicyVectorN, groupPolicyAntivirus, groupPolicyDeviceManagement);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicy.class);
    }
}
