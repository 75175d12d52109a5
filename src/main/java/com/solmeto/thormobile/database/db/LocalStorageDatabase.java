package com.solmeto.thormobile.database.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.solmeto.thormobile.database.dao.LocalStorageEntryDao;
import com.solmeto.thormobile.database.entity.LocalStorageEntry;

/**
 * Key/value database behind the local storage handler (licence, policy, settings). Room's builder
 * loads LocalStorageDatabase_Impl, which holds the schema (version 1).
 */
@Database(entities = {LocalStorageEntry.class}, version = 1, exportSchema = false)
public abstract class LocalStorageDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "local_storage_database";

    private static volatile LocalStorageDatabase INSTANCE;

    public abstract LocalStorageEntryDao localStorageDao();

    /**
     * One instance per process, built on the first call from the application context. Queries
     * are allowed on the main thread, where the licence and policy are read.
     */
    public static LocalStorageDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (LocalStorageDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            LocalStorageDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
