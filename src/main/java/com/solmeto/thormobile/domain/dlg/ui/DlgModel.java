/*
 * Value object for one logged domain event, with equality and hashing over every field and JSON
 * text from toString.
 */
package com.solmeto.thormobile.domain.dlg.ui;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class DlgModel {
    public int id;
    public String domain;
    public String threatType;
    public Date timestamp;
    public boolean isWhitelisted;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DlgModel dlgModel = (DlgModel) o;
        // Two entries are equal only when all five fields match, and any of domain, threatType and
        // timestamp may be null on both sides.
        return id == dlgModel.id &&
                isWhitelisted == dlgModel.isWhitelisted &&
                java.util.Objects.equals(domain, dlgModel.domain) &&
                java.util.Objects.equals(threatType, dlgModel.threatType) &&
                java.util.Objects.equals(timestamp, dlgModel.timestamp);
    }

    @Override
    public int hashCode() {
        // It hashes the same five fields that equals compares, so equal entries land in the same
        // hash bucket.
        return java.util.Objects.hash(id, domain, threatType, timestamp, isWhitelisted);
    }

    @Override
    public String toString() {
        // toString returns JSON from GsonSerializer, not a readable summary.
        return GsonSerializer.serialize(this, DlgModel.class);
    }
}
