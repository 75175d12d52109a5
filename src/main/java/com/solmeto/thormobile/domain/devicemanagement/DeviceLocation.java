/*
 * Holds one latitude/longitude pair with the time it was taken, compares instances by value, and
 * prints them as JSON through GsonSerializer.
 */
package com.solmeto.thormobile.domain.devicemanagement;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

/**
 * A device position sent to the core service.
 */
public class DeviceLocation {
    public double latitude;
    public double longitude;
    public Date timestamp;

    public DeviceLocation(double latitude, double longitude, Date timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceLocation that = (DeviceLocation) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which keeps equals consistent with hashCode.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, timestamp);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, DeviceLocation.class);
    }
}
