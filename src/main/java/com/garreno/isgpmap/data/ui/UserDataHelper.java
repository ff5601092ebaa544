package com.garreno.isgpmap.data.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's own tables: the registration (userlogin) and the GP's groups, layers, offices and
 * objects as the server last sent them.
 */
public class UserDataHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "userdata.db";
    private static final int DB_VERSION = 1;

    public UserDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table userlogin (gp_code text, imei_no text)");
        db.execSQL("create table grp_info (grp_id text, grp_nm text)");
        db.execSQL("create table layer_info (grp_id text, lyr_id text, lyr_nm text, lyr_type text)");
        db.execSQL("create table tab_maintain_by (offc_name text)");
        db.execSQL("create table obj_info (obj_id text, obj_nm text, lyr_id text, gp_code text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
