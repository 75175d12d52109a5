/*
 * Holds one detection as plain public fields with value equality: two instances are equal only
 * when pattern name, risk, match count and last-match date all match, and toString gives the JSON
 * form from GsonSerializer.
 */
package com.solmeto.thormobile.domain.vectorn;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

/**
 * One detection as the core service reports it.
 */
public class VectorNInfo {
    public String patternName;
    public int risk;
    public int patternMatchesCount;
    public Date lastMatch;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VectorNInfo that = (VectorNInfo) o;
        return risk == that.risk &&
                patternMatchesCount == that.patternMatchesCount &&
                Objects.equals(patternName, that.patternName) &&
                Objects.equals(lastMatch, that.lastMatch);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal detections land in the same hash
        // bucket.
        return Objects.hash(patternName, risk, patternMatchesCount, lastMatch);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, VectorNInfo.class);
    }
}
