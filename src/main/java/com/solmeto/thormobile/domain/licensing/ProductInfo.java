/*
 * Describes one licensed product as public fields, with value equality over all five fields and a
 * JSON text form from GsonSerializer.
 */
package com.solmeto.thormobile.domain.licensing;

import androidx.annotation.NonNull;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class ProductInfo {
    public int type;
    public Date expirationDate;
    public boolean isTrial;
    public boolean hadTrial;
    public boolean isExpired;

    /**
     * Compares type, the three flags and expirationDate; because LicenseInfo compares its product
     * list element by element, this method decides when two product lists match.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        ProductInfo that = (ProductInfo) o;
        return type == that.type &&
                isTrial == that.isTrial &&
                hadTrial == that.hadTrial &&
                isExpired == that.isExpired &&
                Objects.equals(expirationDate, that.expirationDate);
    }

    /**
     * Hashes the same five fields equals compares, so equal products always share a hash code.
     */
    @Override
    public int hashCode() {

        return Objects.hash(type, expirationDate, isTrial, hadTrial, isExpired);
    }

    /**
     * Returns the JSON form produced by GsonSerializer.
     */
    @NonNull
    @Override
    public String toString(){
        return GsonSerializer.serialize(this, ProductInfo.class);
    }
}
