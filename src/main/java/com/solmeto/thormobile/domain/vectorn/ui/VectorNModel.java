/*
 * Holds one detection row for display as public fields; VectorNDbHandler fills it, turning the
 * stored risk into riskLevel text. Equality and hashing cover all five fields, id included, so two
 * rows with the same content but different ids are not equal.
 */
package com.solmeto.thormobile.domain.vectorn.ui;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

/**
 * A stored detection as the screens show it; riskLevel is the readable risk text.
 */
public class VectorNModel {
    public int id;
    public String pattern;
    public String riskLevel;
    public int count;
    public Date timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VectorNModel that = (VectorNModel) o;
        return id == that.id &&
                count == that.count &&
                Objects.equals(pattern, that.pattern) &&
                Objects.equals(riskLevel, that.riskLevel) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, pattern, riskLevel, count, timestamp);
    }

    @Override
    public String toString() {
        // Output is JSON via GsonSerializer, with dates in its single date format.
        return GsonSerializer.serialize(this, VectorNModel.class);
    }
}
