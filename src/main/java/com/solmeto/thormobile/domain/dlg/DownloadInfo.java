/*
 * Pairs a download URL with its checksum; FilterManager reads both to decide whether to fetch a
 * filter and to verify the fetched bytes.
 */
package com.solmeto.thormobile.domain.dlg;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class DownloadInfo {
    public String url;
    public String checksum;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadInfo that = (DownloadInfo) o;
        // Both fields are compared null-safely, so two instances whose url and checksum are both
        // null are equal.
        return Objects.equals(url, that.url) &&
                Objects.equals(checksum, that.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, checksum);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, DownloadInfo.class);
    }
}
