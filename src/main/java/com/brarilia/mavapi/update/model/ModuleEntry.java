package com.brarilia.mavapi.update.model;

import java.util.Map;

/**
 * One MODULE element of an update info file: its name, its VDF date and its files keyed by file
 * name.
 */
public class ModuleEntry {

    public final String name;
    public final String vdfDate;
    public final Map<String, FileEntry> files;

    public ModuleEntry(String name, String vdfDate, Map<String, FileEntry> files) {
        this.name = name;
        this.vdfDate = vdfDate;
        this.files = files;
    }
}
