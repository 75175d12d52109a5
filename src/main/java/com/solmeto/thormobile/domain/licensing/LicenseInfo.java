/*
 * Holds one license record as public fields, nesting a ClientInfo and a list of ProductInfo, with
 * value equality across all ten fields and a JSON text form from GsonSerializer.
 */
package com.solmeto.thormobile.domain.licensing;

import androidx.annotation.NonNull;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class LicenseInfo {
    public ClientInfo clientInfo;
    public String email;
    public String key;
    public int daysLeft;
    public int status;
    public int type;
    public Date expirationDate;
    public Date lastVerifiedDate;
    public List<ProductInfo> products;
    public int customerId;

    /**
     * Compares all ten fields; clientInfo is compared through ClientInfo.equals and products
     * through List.equals, which is order-sensitive, so the same products in a different order
     * make two licenses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        return daysLeft == that.daysLeft &&
                status == that.status &&
                type == that.type &&
                customerId == that.customerId &&
                Objects.equals(clientInfo, that.clientInfo) &&
                Objects.equals(email, that.email) &&
                Objects.equals(key, that.key) &&
                Objects.equals(expirationDate, that.expirationDate) &&
                Objects.equals(lastVerifiedDate, that.lastVerifiedDate) &&
                Objects.equals(products, that.products);
    }

    /**
     * Hashes the same ten fields equals uses, including the nested ClientInfo and product list, so
     * a change inside either nested object changes the hash too.
     */
    @Override
    public int hashCode() {
        return Objects.hash(clientInfo, email, key, daysLeft, status, type, expirationDate, lastVerifiedDate, products, customerId);
    }

    /**
     * Serializes the whole record, nested ClientInfo and products included, through
     * GsonSerializer.
     */
    @NonNull
    @Override
    public String toString(){
        return GsonSerializer.serialize(this, LicenseInfo.class);
    }
}
