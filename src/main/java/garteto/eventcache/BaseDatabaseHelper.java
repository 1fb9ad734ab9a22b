/*
 * Extends SQLiteOpenHelper with openDatabase, which returns either the helper-managed file
 * database or an unmanaged in-memory one with the same schema. It keeps the schema version so that
 * the in-memory database can be stamped with it.
 */
package garteto.eventcache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper that can also open its database in memory, for devices with too little free
 * storage for a database file.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    /**
     * This is kept to stamp in-memory databases, which never go through the helper's open path.
     */
    private final int version;

    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.version = version;
    }

    /**
     * Opens the database file, creating or upgrading it as needed, or with inMemory a fresh
     * in-memory database with the same schema. An in-memory database is lost when the process ends.
     */
    protected SQLiteDatabase openDatabase(boolean inMemory) {
        if (!inMemory) {
            return getWritableDatabase();
        }
        // A null path gives an in-memory database that the helper does not track, so the caller
        // owns it and must close it.
        SQLiteDatabase database = SQLiteDatabase.create(null);
        // onCreate builds the schema directly, and setting the version afterwards means onUpgrade
        // never runs for in-memory databases.
        onCreate(database);
        database.setVersion(version);
        return database;
    }
}
