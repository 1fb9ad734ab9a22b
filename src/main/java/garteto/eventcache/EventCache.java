package garteto.eventcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.exception.CrashReporter;

import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database helper class that stores analytics events, attributes and network requests.
 */
public final class EventCache extends BaseDatabaseHelper {
    private static final String TAG = EventCache.class.getSimpleName();

    private static EventCache instance;

    private Context context;
    private SQLiteDatabase database;
    private Gson gson;
    private final File databaseFile;
    private final Long maxPageCount;
    private String remoteIdentifier;

    private EventCache(Context context) {
        // Raising the version number runs onUpgrade, which drops every table. All stored events,
        // attributes and requests are lost on that upgrade.
        super(context, "eventBatcher", null, 8);

        this.context = context;
        gson = GsonHelper.getGson();

        // The identifier arrives asynchronously and may still be null when requests are first
        // read. getRequests covers that case.
        AnalyticsUtils.getDeviceId(context).continueWith(new Continuation<String, Void>() {

            @Override
            public Void then(Task<String> task) {
                remoteIdentifier = task.getResult();
                return null;
            }
        });
        // open the database in memory when 10 MB or less of internal storage is free
        boolean inMemory = AnalyticsUtils.getFreeInternalStorage() / 1048576L <= 10;

        try {
            AnalyticsUtils.log(TAG, "Opening db in memory mode:" + inMemory);
            database = openDatabase(inMemory);
        } catch (Exception e) {
            AnalyticsUtils.log(TAG, e.toString());
            // If opening fails, it retries with the same flag the low-storage case uses, so the
            // constructor still ends with a database.
            database = openDatabase(true);
        }

        database.enableWriteAheadLogging();
        // This is read once and used only as the vacuum threshold, so a later change to
        // max_page_count is not seen.
        maxPageCount = DatabaseUtils.longForQuery(database, "PRAGMA max_page_count;", null);
        databaseFile = new File(database.getPath());
        // Since the instance is a singleton, expiry runs only once per process, when the instance
        // is first created.
        deleteExpiredEvents();
    }

    /**
     * Returns the cache instance of this class.
     *
     * @param context application context
     * @return cache instance
     */
    public static synchronized EventCache getInstance(Context context) {
        // The context of the first call is kept for the process's lifetime. Contexts passed in
        // later calls are ignored.
        if (instance == null) {
            instance = new EventCache(context);
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Columns are read back by position from SELECT *, so event columns must stay in this
        // order: id 0, session_id 1, event_id 2, data 3, timestamp 4, duration 5. Adding or
        // reordering columns shifts every index in getEvents.
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + "events" + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + "session_id" + " TEXT,"
                + "event_id" + " TEXT,"
                + "data" + " TEXT,"
                + "timestamp" + " INTEGER,"
                + "duration" + " INTEGER,"
                + "send" + " INTEGER"
                + ")";

        String CREATE_ATTRIBUTES_TABLE = "CREATE TABLE " + "attributes" + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + "session_id" + " TEXT,"
                + "attribute_name" + " TEXT,"
                + "attribute_type" + " TEXT,"
                + "attribute_value" + " TEXT"
                + ")";

        // getRequests reads these columns by index 0 to 15 in exactly this order. Any new column
        // must go at the end, or every cursor index there must move with it.
        String CREATE_REQUESTS_BLOCK_TABLE = "CREATE TABLE " + "requests" + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + "version" + " TEXT,"
                + "ray_id" + " TEXT,"
                + "url" + " TEXT,"
                + "country_code" + " TEXT,"
                + "radio_type" + " TEXT,"
                + "operator" + " TEXT,"
                + "dns_time" + " INTEGER,"
                + "response_status" + " INTEGER, "
                + "response_type" + " TEXT,"
                + "response_size" + " INTEGER,"
                + "response_time" + " INTEGER, "
                + "http_version" + " REAL,"
                + "debug" + " INTEGER, "
                + "request" + " TEXT, "
                + "response" + " TEXT" + ")";


        database.execSQL(CREATE_EVENTS_TABLE);
        database.execSQL(CREATE_ATTRIBUTES_TABLE);
        database.execSQL(CREATE_REQUESTS_BLOCK_TABLE);
    }

    /**
     * Updates scheme for a new version, by dropping all existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drop older table if existed
        database.execSQL("DROP TABLE IF EXISTS " + "events");
        database.execSQL("DROP TABLE IF EXISTS " + "attributes");
        database.execSQL("DROP TABLE IF EXISTS " + "requests");
        // Create tables again
        onCreate(database);
    }

    /**
     * Inserts specified {@link Event} into database.
     *
     * @param event event to insert into database
     */
    public void insertEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put("session_id", event.getSourceName());
        values.put("event_id", event.getEventType());
        values.put("data", gson.toJson(event.getData()));
        values.put("timestamp", event.getTimestamp());
        values.put("duration", event.getDuration());
        // A value of 0 marks the event as unsent. markEventsSent sets it to 1, and only rows with
        // 1 can be removed by deleteSentEventsBeyond.
        values.put("send", 0);

        // insert row to the table "events"
        insertRow("events", values);
    }

    /**
     * Inserts specified {@link Attribute} into database.
     *
     * @param attribute attribute to insert into database
     */
    public void insertAttribute(Attribute attribute) {
        ContentValues values = new ContentValues();
        values.put("session_id", attribute.getSourceName());
        values.put("attribute_name", attribute.getName());
        values.put("attribute_type", attribute.getType());
        values.put("attribute_value", gson.toJson(attribute.getValue()));

        // insert row to the table "attributes"
        insertRow("attributes", values);
    }

    /**
     * Inserts specified {@link NetRequest} into database.
     *
     * @param block request to insert into database
     */
    public void insertRequest(NetRequest block) {
        ContentValues values = new ContentValues();
        values.put("ray_id", block.getRayId());
        values.put("version", block.getVersion());
        values.put("url", block.getUrl());
        // A null becomes the sentinel -1, and getRequests turns -1 back into "not set". A genuine
        // value of -1 therefore reads back as absent. The same holds for size, DNS time and HTTP
        // version.
        values.put("response_status", block.getResponseStatus() == null ? -1 : block.getResponseStatus());
        values.put("response_type", block.getResponseType());
        values.put("response_size", block.getResponseSize() == null ? -1 : block.getResponseSize());
        values.put("response_time", block.getResponseTime());
        values.put("country_code", block.getCountryCode());
        values.put("radio_type", block.getRadioType());
        values.put("dns_time", block.getDnsTime() == null ? -1 : block.getDnsTime());
        values.put("operator", block.getOperator());
        values.put("http_version", block.getHttpVersion() == null ? -1.0 : block.getHttpVersion());
        values.put("debug", block.getDebug());
        values.put("request", gson.toJson(block.getRequestDebug()));
        values.put("response", gson.toJson(block.getResponseDebug()));

        // insert row to the table "requests"
        insertRow("requests", values);
    }

    /**
     * Returns number of unsent rows in "events" table.
     *
     * @return number of rows
     */
    public long getEventCount() {
        long count = 0;
        // The result is 0 when the database is closed, read-only or the query fails, so callers
        // cannot tell these cases from an empty table.
        if (isDatabaseOpen() && !database.isReadOnly()) {
            try {
                count = DatabaseUtils.queryNumEntries(database, "events", "send=0");
            } catch (SQLiteException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
        return count;
    }

    /**
     * Returns number of rows in "requests" table.
     *
     * @return number of rows
     */
    public long getRequestCount() {
        long count = 0;
        if (isDatabaseOpen() && !database.isReadOnly()) {
            try {
                count = DatabaseUtils.queryNumEntries(database, "requests");
            } catch (SQLiteException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
        return count;
    }

    /**
     * Returns "events" rows from database.
     *
     * @param limit max number of rows
     * @param all   specifies whether to return all events, or only new ones
     * @param asc   specifies whether to order results in ascending order by id
     * @return list of events
     */
    public List<Event> getEvents(Long limit, boolean all, boolean asc) {
        List<Event> eventList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + "events";

        if (!all) {
            selectQuery += " WHERE send = 0";
        }

        selectQuery += " ORDER BY id";

        if (asc) {
            selectQuery += " ASC";
        } else {
            selectQuery += " DESC";
        }
        // A null or negative limit leaves out the LIMIT clause and returns every matching row.
        if (limit != null && limit >= 0) {
            selectQuery += " LIMIT " + limit;
        }
        Cursor cursor = null;
        try {
            cursor = rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.setIndex(Integer.parseInt(cursor.getString(0)));
                    event.setSourceName(cursor.getString(1));
                    event.setEventType(cursor.getString(2));
                    event.setData(gson.<HashMap<String, Object>>fromJson(cursor.getString(3), new TypeToken<HashMap<String, Object>>(){}.getType()));
                    event.setTimestamp(Long.parseLong(cursor.getString(4)));
                    event.setDuration(cursor.getLong(5));
                    eventList.add(event);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.log(TAG, e.toString());
            CrashReporter.sendCrash(e, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventList;
    }

    /**
     * Returns "requests" rows from database.
     *
     * @param limit max number of rows
     * @return list of requests
     */
    public List<NetRequest> getRequests(Long limit) {
        List<NetRequest> requestList = new ArrayList<>();
        // Non-debug rows are always returned. Debug rows are returned only once both request and
        // response hold non-empty text. Rows come oldest first by id.
        String selectQuery =
                "SELECT  * FROM requests WHERE debug = 0 " +
                        " OR (debug = 1 AND request IS NOT NULL AND request != \"\" AND response IS NOT NULL AND response != \"\") " +
                        " ORDER BY id ASC";
        if (limit != null && limit >= 0) {
            selectQuery += " LIMIT " + limit;
        }
        Cursor cursor = null;
        try {
            cursor = rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    NetRequest block = new NetRequest();
                    block.setId(cursor.getInt(0));
                    block.setVersion(cursor.getString(1));
                    block.setRayId(cursor.getString(2));
                    block.setUrl(cursor.getString(3));
                    block.setCountryCode(cursor.getString(4));
                    block.setRadioType(cursor.getString(5));
                    block.setOperator(cursor.getString(6));
                    long dnsTime = cursor.getLong(7);
                    if (dnsTime != -1) {
                        block.setDnsTime(dnsTime);
                    }
                    int responseStatus = cursor.getInt(8);
                    if (responseStatus != -1) {
                        block.setResponseStatus(responseStatus);
                    }
                    block.setResponseType(cursor.getString(9));
                    long responseSize = cursor.getLong(10);
                    if (responseSize != -1) {
                        block.setResponseSize(responseSize);
                    }
                    block.setResponseTime(cursor.getLong(11));
                    // The constructor's callback may not have set the identifier yet. In that case
                    // it is fetched here on the calling thread. Once it is non-null, later rows
                    // and calls reuse it. If it stays null, the fetch is repeated for every row.
                    if (remoteIdentifier == null) {
                        Task<String> task = AnalyticsUtils.getDeviceId(context);
                        try {
                            task.waitForCompletion();
                            remoteIdentifier = task.getResult();
                        } catch (InterruptedException e) {
                            AnalyticsUtils.log(TAG, e.toString());
                        }
                    }
                    block.setDeviceId(remoteIdentifier);
                    float httpVersion = cursor.getFloat(12);
                    if (httpVersion != -1) {
                        block.setHttpVersion(httpVersion);
                    }
                    // Only a stored value of exactly 1 reads back as debug.
                    block.setDebug(cursor.getInt(13) == 1);
                    block.setRequestDebug(gson.fromJson(cursor.getString(14), NetRequestDebug.class));
                    block.setResponseDebug(gson.fromJson(cursor.getString(15), NetRequestDebug.class));

                    requestList.add(block);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.log(TAG, e.toString());
            CrashReporter.sendCrash(e, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requestList;
    }

    /**
     * Returns the {@link Attribute}s of specified session from database.
     *
     * @param sessionId event session id
     * @return attributes
     */
    public List<Attribute> getAttributes(String sessionId) {
        List<Attribute> attributeList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + "attributes" + " WHERE session_id" + " = ?";

        Cursor cursor = null;

        try {
            // String.valueOf turns a null sessionId into the text "null", so it matches only rows
            // storing that text, not rows whose session_id is NULL.
            cursor = rawQuery(selectQuery, new String[]{String.valueOf(sessionId)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Attribute attribute = new Attribute();
                    attribute.setIndex(Integer.parseInt(cursor.getString(0)));
                    attribute.setSourceName(cursor.getString(1));
                    attribute.setName(cursor.getString(2));
                    attribute.setType(cursor.getString(3));
                    attribute.setValue(gson.fromJson(cursor.getString(4), Object.class));

                    attributeList.add(attribute);
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.log(TAG, e.toString());
            CrashReporter.sendCrash(e, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attributeList;
    }

    /**
     * Marks events with specified ids as sent.
     *
     * @param ids ids of events
     */
    public void markEventsSent(List<String> ids) {
        // Ids are spliced unquoted into the SQL, so each one must be a numeric literal. An empty
        // list yields "id in ()", which SQLite accepts and which matches no rows. A null list does
        // nothing.
        if (ids != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            String separator = "";
            for (String id : ids) {
                sb.append(separator);
                separator = ",";
                sb.append(id);
            }
            sb.append(")");
            executeStatement("UPDATE events SET send=1 " + " WHERE id in " + sb.toString());
        }
    }

    /**
     * Deletes all "sent" events from database, except last {@code max}.
     *
     * @param max number of events to keep in database
     */
    public void deleteSentEventsBeyond(int max) {
        // A negative LIMIT means no limit in SQLite, so the subquery skips the newest max sent
        // rows and selects all older ones. With 150 sent events and max 100, the 50 oldest are
        // deleted. Unsent rows are never touched. This goes through executeStatement, so no vacuum
        // check follows.
        executeStatement(
                "DELETE FROM events WHERE id IN ( " +
                        "SELECT id FROM events WHERE send = 1 ORDER BY id DESC LIMIT -1 OFFSET " + max +
                        " )");
    }

    /**
     * Deletes rows with specified ids from table.
     *
     * @param table table to remove from
     * @param ids   ids of the rows to delete
     */
    public void deleteRowsByIds(String table, List<String> ids) {
        if (ids != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            String separator = "";
            for (String id : ids) {
                sb.append(separator);
                separator = ",";
                sb.append(id);
            }
            sb.append(")");
            deleteRows(table, "id in " + sb.toString(), null);
        }
    }

    /**
     * Deletes events older than five days from database.
     **/
    private void deleteExpiredEvents() {
        // 432000000 ms is 5 × 24 × 3600 × 1000, which is five days. This assumes timestamps are
        // stored in epoch milliseconds.
        deleteRows("events", "timestamp" + " < " + (System.currentTimeMillis() - 432000000L), null);
    }

    /**
     * Runs specified SQL select query.
     *
     * @param query  query statement
     * @param params bind parameters
     * @return cursor for rows found
     */
    private Cursor rawQuery(String query, String[] params) {
        if (isDatabaseOpen()) {
            try {
                return database.rawQuery(query, params);
            } catch (SQLException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
        return null;
    }

    /**
     * Runs specified SQL statement.
     *
     * @param statement statement
     */
    private void executeStatement(String statement) {
        if (isDatabaseOpen()) {
            try {
                database.execSQL(statement);
            } catch (SQLiteException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
    }

    /**
     * Deletes rows from specified table using specified predicate and parameters.
     *
     * @param table       name of the table
     * @param whereClause predicate defining rows to delete
     * @param args        bind arguments
     */
    private void deleteRows(String table, String whereClause, String[] args) {
        if (isDatabaseOpen()) {
            try {
                database.delete(table, whereClause, args);
            } catch (SQLiteException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
        // This runs after every deleteRows call, including expiry in the constructor, whether or
        // not the delete succeeded.
        vacuumIfNeeded();
    }

    /**
     * Executes database "VACUUM", if at least 75% of the maximum page count is used
     * and the free storage is larger than the database file.
     */
    private void vacuumIfNeeded() {
        long pageCount = DatabaseUtils.longForQuery(database, "PRAGMA page_count;", null);
        // With maxPageCount 1000, vacuuming is considered once page_count reaches 750.
        if ((3 * maxPageCount) / 4 <= pageCount) {
            // SQLite's VACUUM rebuilds the database through a temporary copy, so it runs only when
            // free space exceeds the current file size.
            long free = AnalyticsUtils.getFreeExternalStorage();
            long fileSize = databaseFile.length();
            if (free > fileSize) {
                AnalyticsUtils.log(TAG, "EXECUTING VACUUM...");
                executeStatement("VACUUM");
            }
        }
    }

    /**
     * Inserts new row into database.
     *
     * @param table  table to insert into
     * @param values column values
     */
    private void insertRow(String table, ContentValues values) {
        if (isDatabaseOpen()) {
            try {
                database.insert(table, null, values);
            } catch (SQLiteException e) {
                AnalyticsUtils.log(TAG, e.toString());
                CrashReporter.sendCrash(e, true);
            }
        }
    }

    /**
     * Checks that database is opened.
     *
     * @return {@code true}, if database is opened.
     */
    private boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }
}
