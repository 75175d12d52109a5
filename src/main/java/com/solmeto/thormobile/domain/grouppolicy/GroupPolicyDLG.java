/*
 * Domain-filter section of a group policy with enable flags, an interval and allow and block
 * lists, compared by value.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class GroupPolicyDLG {
    public boolean shouldEnableDLG;
    public long dlgCheckInterval;
    public boolean shouldEnableWhitelist;
    /**
     * Each list is held as a single String, and the String can be null.
     */
    public String whitelistDomains;
    public boolean shouldEnableBlacklist;
    public String blacklistDomains;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupPolicyDLG that = (GroupPolicyDLG) o;
        // The domain lists are compared as exact text, so a reordered or re-spaced list counts as
        // a change.
        return shouldEnableDLG == that.shouldEnableDLG &&
                dlgCheckInterval == that.dlgCheckInterval &&
                shouldEnableWhitelist == that.shouldEnableWhitelist &&
                shouldEnableBlacklist == that.shouldEnableBlacklist &&
                Objects.equals(whitelistDomains, that.whitelistDomains) &&
                Objects.equals(blacklistDomains, that.blacklistDomains);
    }

    @Override
    public int hashCode() {
        // The hash covers the same six fields as equals, in the declared field order.
        return Objects.hash(shouldEnableDLG, dlgCheckInterval, shouldEnableWhitelist, whitelistDomains, shouldEnableBlacklist, blacklistDomains);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, GroupPolicyDLG.class);
    }
}
