/*
 * Keeps the reference list in its own database, apart from userdata.db. createDataBase must run
 * before the table is read: it opens the database, which on first open creates the table, then
 * fills it from the bundled CSV. openDataBase only opens it.
 */
package com.garreno.isgpmap.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The master list of districts, blocks and GPs (table mst_info_data), filled once from the
 * asset mst_info_data.csv that ships with the app.
 */
public class LocalDataManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "master.db";
    private static final String ASSET = "mst_info_data.csv";
    private static final String[] COLUMNS = {"dtname", "dtcode", "bkname", "bkcode", "gpname", "gpcode"};

    private final Context context;

    public LocalDataManager(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mst_info_data (dtname text, dtcode text, bkname text, bkcode text, gpname text, gpcode text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Loads the master list when the table is still empty. The CSV's first line names the columns.
     */
    public void createDataBase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        // A non-empty table means an earlier load committed, so later calls return without reading
        // the asset.
        if (DatabaseUtils.queryNumEntries(db, "mst_info_data") > 0) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"));
        // One transaction makes the load all-or-nothing. If insertOrThrow fails, endTransaction
        // rolls every row back, the table stays empty, and the next call loads from the start.
        db.beginTransaction();
        try {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split(",");
                // Rows that don't split into exactly six cells are skipped. split drops trailing
                // empty strings, so "a,1,b,2,c," gives five cells and is dropped, as is a line
                // with one extra comma.
                if (cells.length != COLUMNS.length) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i < COLUMNS.length; i++) {
                    values.put(COLUMNS[i], cells[i].trim());
                }
                db.insertOrThrow("mst_info_data", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }

    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }
}
