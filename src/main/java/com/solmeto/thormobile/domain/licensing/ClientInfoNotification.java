/*
 * Carries one client notification as public fields, with value equality over all six fields and a
 * JSON text form from GsonSerializer.
 */
package com.solmeto.thormobile.domain.licensing;

import androidx.annotation.NonNull;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class ClientInfoNotification {
    public String details;
    public int notificationType;
    public Date timestamp;
    public int notificationLevel;
    public boolean isDismissable;
    public boolean isActive;

    /**
     * Compares all six fields; timestamp and details go through Objects.equals, so two null
     * timestamps are equal and Date values must match to the millisecond.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        ClientInfoNotification that = (ClientInfoNotification) o;
        return notificationType == that.notificationType &&
                notificationLevel == that.notificationLevel &&
                isDismissable == that.isDismissable &&
                isActive == that.isActive &&
                Objects.equals(details, that.details) &&
                Objects.equals(timestamp, that.timestamp);
    }

    /**
     * Hashes exactly the fields equals compares, keeping equal notifications in the same hash
     * bucket; update both methods together when adding a field.
     */
    @Override
    public int hashCode() {
        return Objects.hash(details, notificationType, timestamp, notificationLevel, isDismissable, isActive);
    }

    /**
     * Renders the notification as JSON through GsonSerializer.
     */
    @NonNull
    @Override
    public String toString(){
        return GsonSerializer.serialize(this, ClientInfoNotification.class);
    }
}
