/*
 * Per-domain summary with a block count and a whitelist flag, printed as JSON.
 */
package com.solmeto.thormobile.domain.dlg.ui;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class DlgModelAggregated {
    public String domain;
    public int blocksCount;
    public boolean isWhitelisted;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DlgModelAggregated that = (DlgModelAggregated) o;
        // isWhitelisted takes no part here, so two summaries that differ only in that flag are
        // equal.
        return blocksCount == that.blocksCount &&
                Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        // The hash covers the same two fields as equals.
        return Objects.hash(domain, blocksCount);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, DlgModelAggregated.class);
    }
}
