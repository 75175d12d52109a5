/*
 * Holds one log file's name and text, compares instances by both fields, and prints them as JSON
 * through GsonSerializer.
 */
package com.solmeto.thormobile.domain.logging;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

/**
 * A local log file uploaded to the core service: its name and its text.
 */
public class LogFile {
    public String fileName;
    public String content;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogFile logFile = (LogFile) o;
        // Objects.equals lets either field be null, so two entries whose names are both null and
        // whose content matches are equal.
        return Objects.equals(fileName, logFile.fileName) &&
                Objects.equals(content, logFile.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, content);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, LogFile.class);
    }
}
