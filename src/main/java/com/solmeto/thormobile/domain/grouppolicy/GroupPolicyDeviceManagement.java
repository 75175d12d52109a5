/*
 * Device-management section of a group policy: feature flags plus one fallback lock string,
 * compared by value.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class GroupPolicyDeviceManagement {
    public boolean shouldEnableDeviceManagement;
    public boolean shouldEnableLocateDevice;
    public boolean shouldEnableLockDevice;
    /**
     * The field is public and takes part in equals, hashCode and the JSON from toString, so it
     * shows up in printed output.
     */
    public String fallbackLockPassword;
    public boolean shouldEnableWipeDevice;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicyDeviceManagement that = (GroupPolicyDeviceManagement) o;
        // The four flags are compared first. The string, which may be null, is compared last with
        // Objects.equals.
        return shouldEnableDeviceManagement == that.shouldEnableDeviceManagement &&
                shouldEnableLocateDevice == that.shouldEnableLocateDevice &&
                shouldEnableLockDevice == that.shouldEnableLockDevice &&
                shouldEnableWipeDevice == that.shouldEnableWipeDevice &&
                Objects.equals(fallbackLockPassword, that.fallbackLockPassword);
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields that equals compares.
        return Objects.hash(shouldEnableDeviceManagement, shouldEnableLocateDevice, shouldEnableLockDevice, fallbackLockPassword, shouldEnableWipeDevice);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicyDeviceManagement.class);
    }
}
