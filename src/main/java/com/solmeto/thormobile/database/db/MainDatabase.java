package com.solmeto.thormobile.database.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.solmeto.thormobile.database.dao.DlgInfoEntryDao;
import com.solmeto.thormobile.database.dao.InfectionInfoEntryDao;
import com.solmeto.thormobile.database.dao.VectorNInfoEntryDao;
import com.solmeto.thormobile.database.entity.DlgInfoEntry;
import com.solmeto.thormobile.database.entity.InfectionInfoEntry;
import com.solmeto.thormobile.database.entity.VectorNInfoEntry;

/**
 * History database: blocked domains, detections and infection records. Room's builder loads
 * MainDatabase_Impl, which holds the schema (version 4).
 */
@Database(entities = {DlgInfoEntry.class, VectorNInfoEntry.class, InfectionInfoEntry.class}, version = 4, exportSchema = false)
public abstract class MainDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "main_database";

    private static volatile MainDatabase INSTANCE;

    public abstract DlgInfoEntryDao dlgInfoEntryDao();

    public abstract VectorNInfoEntryDao vectorNInfoEntryDao();

    public abstract InfectionInfoEntryDao infectionInfoEntryDao();

    /**
     * One instance per process, built on the first call from the application context. Queries
     * are allowed on the main thread, where screens read the history.
     */
    public static MainDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (MainDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            MainDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
