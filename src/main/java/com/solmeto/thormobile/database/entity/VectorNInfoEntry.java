/*
 * Flattens a VectorNInfo into a storable record, renaming patternName to pattern and
 * patternMatchesCount to count.
 */
package com.solmeto.thormobile.database.entity;

import com.solmeto.thormobile.domain.vectorn.VectorNInfo;

public class VectorNInfoEntry {
    public int id;
    public String pattern;
    public int risk;
    public int count;
    public long timestamp;

    public VectorNInfoEntry() { }

    public VectorNInfoEntry(VectorNInfo vectorNInfo) {
        this.pattern = vectorNInfo.patternName;
        this.risk = vectorNInfo.risk;
        this.count = vectorNInfo.patternMatchesCount;
        // Throws NullPointerException when lastMatch is null; id is left at 0.
        this.timestamp = vectorNInfo.lastMatch.getTime();
    }

}
