/*
 * Stores call log entries in a SQLite table whose schema comes from TableRegistry, and returns
 * them newest first. Creation builds a create-if-missing statement for each registered table, then
 * adds a trigger that trims the call log to the newest rowLimit rows after each insert; upgrades
 * rerun the same creation. The insert methods skip an entry with an empty or zero duration when it
 * repeats the latest stored call, and otherwise write one row. Each method opens the database,
 * does its work and closes it, and the readers map each row to a ConnectionParams with the same
 * seven fields.
 */
package com.syrono.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarel.config.ConnectionParams;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallLogDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for an existing database.
     */
    private static int    version      = 1;
    private static String databaseName = "WELRAREL.db";

    /**
     * Filled by onCreate with the last built statements.
     */
    private List<String> createStatements;
    /**
     * Names of the tables in the last built statements; cleared at the start of each build.
     */
    private ArrayList<String> tableNames = new ArrayList<String>();

    /**
     * Read only when onCreate builds the trigger. The trigger is created only if it does not
     * exist, so changing this value does not alter the trigger of an existing database.
     */
    private int rowLimit = 20;

    public CallLogDatabase(Context context) {
        super(context, databaseName, null, version);
    }

    /**
     * Builds statements such as "create table IF NOT EXISTS t ( a text, b integer )". Columns come
     * in Hashtable iteration order, not registration order; this does not matter here, since
     * inserts and reads name each column.
     */
    private List<String> buildCreateStatements() {

        List<String> statements = new ArrayList<String>();
        Iterator<Map.Entry<String, Hashtable<String, String>>> tables;
        Map.Entry<String, Hashtable<String, String>> elem;

        // getTables re-registers the call log table, so that table is always among the results.
        tables = TableRegistry.getTables()
                .entrySet()
                .iterator();
        tableNames.clear();

        while (tables.hasNext()) {
            elem = tables.next();
            String tableName = elem.getKey();
            Hashtable<String, String> columns = elem.getValue();

            String sql = "create table IF NOT EXISTS " + tableName + " (";
            tableNames.add(tableName);

            Iterator<Map.Entry<String, String>> columnsIt = columns.entrySet()
                    .iterator();
            while (columnsIt.hasNext()) {
                Map.Entry<String, String> column = columnsIt.next();
                sql += " " + column.getKey() + " " + column.getValue();

                if (columnsIt.hasNext()) {
                    sql += ",";
                } else {
                    sql += " )";
                }
            }
            statements.add(sql);
        }
        return statements;
    }

    /**
     * Returns the new row id, or -1 both when the insert fails and when the entry is skipped as a
     * repeat, so callers cannot tell these two cases apart.
     */
    public long insertCall(ConnectionParams callLog){
        // A call without duration that repeats the last logged call is not saved again
        if (callLog.getDuration().length() == 0 || callLog.getDuration().equals("0")) {
            // getLastCall opens and closes its own connection before the writable one is opened
            // below. Example: if the last row has number 555, type 2 and duration "0", a new entry
            // with 555, type 2 and "0" is skipped; with duration "" it is saved, because the
            // durations differ.
            ConnectionParams lastCall = this.getLastCall();

            if (lastCall != null &&
                    lastCall.getNumber().equals(callLog.getNumber()) &&
                    callLog.getType() == lastCall.getType() &&
                    callLog.getDuration().equals(lastCall.getDuration())) {
                return -1;
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("callee_name", callLog.getName());
        values.put("callee_number", callLog.getNumber());
        values.put("callee_type", callLog.getType());
        values.put("callee_number_typ", callLog.getNumberType());
        values.put("callee_duration", callLog.getDuration());
        values.put("callee_date_time", callLog.getDate());

        // Inserting Row
        long lastID = db.insert("welrarel_call_log", null, values); // returns last inserted row ID or -1 for error
        db.close(); // Closing database connection

        return lastID;
    }

    /**
     * Saves the entry tagged with routeType; returns the row id, or -1 when the entry is skipped
     * or the insert fails.
     */
    public long insertCallWithRoute(ConnectionParams callLog, int routeType) {
        // A call without duration to the same number as the last call of this route type is not saved again
        if (callLog.getDuration().length() == 0 || callLog.getDuration().equals("0")) {
            // Unlike insertCall, only the number is compared, and only against the latest row of
            // this route type; with routeType 1 that is the latest row of any route type.
            ConnectionParams lastCall = this.getLastCallOfType(routeType);

            if (lastCall != null &&
                    lastCall.getNumber().equals(callLog.getNumber())) {
                return -1;
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("callee_name", callLog.getName());
        values.put("callee_number", callLog.getNumber());
        values.put("callee_type", callLog.getType());
        values.put("callee_number_typ", callLog.getNumberType());
        values.put("callee_duration", callLog.getDuration());
        values.put("callee_date_time", callLog.getDate());
        values.put(CallLogColumns.routeType, routeType); // _ route type of the call

        // Inserting Row
        long lastID = db.insert("welrarel_call_log", null, values); // returns last inserted row ID or -1 for error
        db.close(); // Closing database connection

        return lastID;
    }


    /**
     * Ordering by _id descending makes the first row the most recent insert; an empty table gives
     * null.
     */
    public ConnectionParams getLastCall() {

        ConnectionParams callLog = null;

        String selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            callLog = new ConnectionParams();

            // The row id is kept so later deletes and photo lookups can find the row.
            callLog.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            callLog.setName(cursor.getString(cursor.getColumnIndex("callee_name")));
            callLog.setNumber(cursor.getString(cursor.getColumnIndex("callee_number")));
            callLog.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
            callLog.setNumberType(cursor.getString(cursor.getColumnIndex("callee_number_typ")));
            callLog.setDate(cursor.getString(cursor.getColumnIndex("callee_date_time")));
            callLog.setDuration(cursor.getString(cursor.getColumnIndex("callee_duration")));
        }

        cursor.close();
        db.close();

        return callLog;
    }

    /*
    * Gets the last call for a route type:
    * 1    == any route type
    * 2, 3 == calls stored with that route type
    * */
    public ConnectionParams getLastCallOfType(int routeType) {

        // Stays null when no row matches.
        ConnectionParams callLog = null;

        String selectQuery = null;
        if (routeType == 1) {
            selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
        } else if (routeType == 2) {
            selectQuery = "select * from welrarel_call_log where " + CallLogColumns.routeType + " = 2 ORDER BY _id DESC";
        } else if (routeType == 3) {
            selectQuery = "select * from welrarel_call_log where " + CallLogColumns.routeType + " = 3 ORDER BY _id DESC";
        }


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            callLog = new ConnectionParams();

            callLog.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            callLog.setName(cursor.getString(cursor.getColumnIndex("callee_name")));
            callLog.setNumber(cursor.getString(cursor.getColumnIndex("callee_number")));
            callLog.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
            callLog.setNumberType(cursor.getString(cursor.getColumnIndex("callee_number_typ")));
            callLog.setDate(cursor.getString(cursor.getColumnIndex("callee_date_time")));
            callLog.setDuration(cursor.getString(cursor.getColumnIndex("callee_duration")));
        }

        cursor.close();
        db.close();

        return callLog;
    }

    /**
     * Returns the stored rows newest first; an empty table gives an empty list, not null.
     */
    public List<ConnectionParams> getAllCalls() {

        List<ConnectionParams> callLogs = new ArrayList<ConnectionParams>();


        String selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                ConnectionParams callLog = new ConnectionParams();

                callLog.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                callLog.setName(cursor.getString(cursor.getColumnIndex("callee_name")));
                callLog.setNumber(cursor.getString(cursor.getColumnIndex("callee_number")));
                callLog.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
                callLog.setNumberType(cursor.getString(cursor.getColumnIndex("callee_number_typ")));
                callLog.setDate(cursor.getString(cursor.getColumnIndex("callee_date_time")));
                callLog.setDuration(cursor.getString(cursor.getColumnIndex("callee_duration")));

                callLogs.add(callLog);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return callLogs;
    }

    /**
     * Same mapping as getAllCalls, filtered by route type.
     */
    public List<ConnectionParams> getCallsOfType(int routeType) {

        List<ConnectionParams> callLogs = new ArrayList<ConnectionParams>();

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "";

        if(routeType == 1){
            selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
        } else if(routeType == 2) {
            selectQuery = "select * from welrarel_call_log where " + CallLogColumns.routeType + " = 2 ORDER BY _id DESC";
        } else if(routeType == 3) {
            selectQuery = "select * from welrarel_call_log where " + CallLogColumns.routeType + " = 3 ORDER BY _id DESC";
        }

        // An empty query means the route type matched none of 1 to 3, so an empty list is
        // returned.
        if(selectQuery.length() == 0){
            return callLogs;
        }

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                ConnectionParams callLog = new ConnectionParams();

                callLog.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                callLog.setName(cursor.getString(cursor.getColumnIndex("callee_name")));
                callLog.setNumber(cursor.getString(cursor.getColumnIndex("callee_number")));
                callLog.setType(cursor.getInt(cursor.getColumnIndex("callee_type")));
                callLog.setNumberType(cursor.getString(cursor.getColumnIndex("callee_number_typ")));
                callLog.setDate(cursor.getString(cursor.getColumnIndex("callee_date_time")));
                callLog.setDuration(cursor.getString(cursor.getColumnIndex("callee_duration")));

                callLogs.add(callLog);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return callLogs;
    }

    /**
     * Deletes by row id. callID is an int, so the built statement holds only a number, and an id
     * with no row deletes nothing.
     */
    public void deleteCall(int callID){
        SQLiteDatabase db = this.getWritableDatabase();
        String delete = "delete from " + "welrarel_call_log where _id = "+ callID;
        // errors while deleting are ignored
        try{
            db.execSQL(delete);
        }catch (Exception e) {}

        db.close();
    }

    /*
     * Handles the creation of the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tables are created first because the trigger that follows names the call log table. In
        // the trigger, LIMIT rowLimit, 1 skips the 20 newest ids and selects the 21st, and
        // deleting each _id up to it keeps the newest 20. Example: with ids 1 to 21 the subquery
        // gives 1, so row 1 is deleted. With 20 rows or fewer the subquery gives NULL, the
        // comparison is never true, and nothing is deleted.
        createStatements = buildCreateStatements();

        for (int i = 0; i < createStatements.size(); i++) {
            db.execSQL(createStatements.get(i));
        }
        // create trigger to keep table under control
        db.execSQL("CREATE TRIGGER IF NOT EXISTS row_limit AFTER INSERT ON welrarel_call_log " +
                "BEGIN " +
                "DELETE FROM welrarel_call_log WHERE _id <= (SELECT _id FROM welrarel_call_log ORDER BY _id DESC LIMIT "+ rowLimit + ", 1);" +
                "END");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns creation, so tables and the trigger are only added; existing tables keep their
        // columns.
        this.onCreate(db);
    }
}
