/*
 * Data holder for one detected infection, with equals and hashCode over all eight fields and a
 * toString that renders it through GsonSerializer.
 */
package com.solmeto.thormobile.domain.antivirus.ui;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Date;
import java.util.Objects;

public class InfectionModel {
    public int id;

    public int fileType;
    public String infectionGuid;

    public String fileName;
    public String filePath;
    public String threatName;
    public String threatType;
    public Date timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InfectionModel that = (InfectionModel) o;
        // Equal only when every field matches, with null fields matching each other through
        // Objects.equals; hashCode below hashes the same eight fields, so equal models hash alike.
        return id == that.id &&
                fileType == that.fileType &&
                Objects.equals(infectionGuid, that.infectionGuid) &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(filePath, that.filePath) &&
                Objects.equals(threatName, that.threatName) &&
                Objects.equals(threatType, that.threatType) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, fileType, infectionGuid, fileName, filePath, threatName, threatType, timestamp);
    }

    @Override
    public String toString() {
        return GsonSerializer.serialize(this, InfectionModel.class);
    }
}
