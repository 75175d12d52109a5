package com.solmeto.thormobile.domain.servermessages;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

/**
 * A message the core service keeps pending for this device until it is sent back as resolved.
 * messageCategory takes the values of devicemanagement.enums.MessageCategory.
 */
public class ServerMessage {
    public String messageId;
    public int messageCategory;
    public String content;
    public Date timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerMessage that = (ServerMessage) o;
        return messageCategory == that.messageCategory &&
                Objects.equals(messageId, that.messageId) &&
                Objects.equals(content, that.content) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, messageCategory, content, timestamp);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, ServerMessage.class);
    }
}
