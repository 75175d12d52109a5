/*
 * Callbacks for group policy: a changed policy, passed in, or confirmation that the policy is up
 * to date.
 */
package com.solmeto.thormobile.domain.listeners;

import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;

public interface IGroupPolicyListener {
    void onPolicyChanged(GroupPolicy groupPolicy);
    void onPolicyUpToDate();
}
