/*
 * Data holder for one domain's report: the domain, its threat type and two flags, with field-wise
 * value equality and a GsonSerializer-based toString.
 */
package com.solmeto.thormobile.domain.dlg;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class DomainReportInfo {
    public String domain;
    public boolean isInfected;
    public String threatType;
    public boolean isMalwareFound;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainReportInfo that = (DomainReportInfo) o;
        // The two primitive flags are compared first and the strings null-safely; hashCode uses
        // the same four fields, so it stays consistent with this.
        return isInfected == that.isInfected &&
                isMalwareFound == that.isMalwareFound &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(threatType, that.threatType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, isInfected, threatType, isMalwareFound);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, DomainReportInfo.class);
    }
}
