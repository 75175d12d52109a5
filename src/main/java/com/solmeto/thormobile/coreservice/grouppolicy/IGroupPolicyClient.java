/*
 * Contract for fetching the group policy asynchronously, either plainly or by passing the latest
 * known policy id and timestamp.
 */
package com.solmeto.thormobile.coreservice.grouppolicy;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;

import java.util.Date;

public interface IGroupPolicyClient
{
    void getPolicy(final ResultCallbackTyped<GroupPolicy> callback);
    void tryGetPolicy(Integer latestPolicyId, Date latestPolicyTimestamp, final ResultCallbackTyped<GroupPolicy> callback);
}
