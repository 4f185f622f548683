/*
 * Keeps received notifications in a local SQLite table through an SQLiteOpenHelper. onCreate
 * creates the table, and onUpgrade adds the image column when an older schema is opened. insert
 * writes one row, getAll and getById read rows back through convert, getLastIndex reports the
 * highest id, and deleteAll empties the table. All these methods share the sql field, and each one
 * overwrites it before running its statement, so it carries nothing between calls.
 */
package com.fendelin.giftgift.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClassNotifiication extends SQLiteOpenHelper {

    String TABLE_NAME = "tblnotification";
    String sql = "";

    public ClassNotifiication(Context context) {

        // Version 7 is passed so that databases created at a lower version go through onUpgrade.
        // The file name comes from S.DB_Name.
        super(context, S.DB_Name, null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE if not exists `tblnotification` (" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                "`header` TEXT," +
                "\t`noti`\tTEXT," +
                "\t`date`\tTEXT," +
                "\t`url`\tTEXT ," +
                "`image` TEXT);";
        db.execSQL(sql);
    }

    private void createTable(SQLiteDatabase db) {
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the image column, which versions before 7 lacked, and keeps existing rows, whose
        // image stays null.
        if (oldVersion < 7)
            db.execSQL("alter table " + TABLE_NAME + " add column `image` text default null");
    }

    /*
    Get All Notification From Local DB
     */
    public ArrayList<ObjectNotification> getAll() {
        ArrayList<ObjectNotification> ol = new ArrayList<>();
        // Sorting by the autoincrement id puts the most recently inserted notifications first.
        sql = "select * from " + TABLE_NAME + " order by id desc";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                ol.add(convert(c));
            } while (c.moveToNext());
        }
        c.close();
        return ol;
    }

    /*
       Get Notification By Id From Local DB
     */
    public ObjectNotification getById(int id) {
        ObjectNotification o = new ObjectNotification();
        // The id is concatenated into the query. With no matching row, the empty object created
        // above is returned, so callers get id 0 and null fields rather than null.
        sql = "select * from " + TABLE_NAME + " where id = " + id;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                o = convert(c);
            } while (c.moveToNext());
        }
        c.close();
        return o;
    }

    /*
   Insert Notification Item To Local DB
     */
    public void insert(ObjectNotification o) {
        sql = "insert into " + TABLE_NAME
                + " (header, noti , date , url ,image) values(?,?,?,?,?)";
        // String.valueOf turns a null field into the four-letter text null, and that text is what
        // gets stored and later read back.
        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.header), String.valueOf(o.noti),
                String.valueOf(o.date), String.valueOf(o.url), String.valueOf(o.image)});
    }

    /*
   convert cursor object to notification object
     */
    private ObjectNotification convert(Cursor c) {
        ObjectNotification o = new ObjectNotification();
        o.id = c.getInt(c.getColumnIndex("id"));
        o.header = c.getString(c.getColumnIndex("header"));
        o.date = c.getString(c.getColumnIndex("date"));
        o.noti = c.getString(c.getColumnIndex("noti"));
        o.url = c.getString(c.getColumnIndex("url"));
        o.image = c.getString(c.getColumnIndex("image"));
        return o;
    }

    public int getLastIndex() {
        sql = "select max (id) from " + TABLE_NAME;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        // max(id) always returns one row, so on an empty table getInt reads the null result as 0.
        // The starting value 1 survives only if the cursor has no row at all.
        int lastIndex = 1;
        if (c.moveToFirst()) {
            lastIndex = c.getInt(0);
        }
        c.close();
        return lastIndex;

    }

    public void deleteAll() {
        sql = "delete from " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
    }
}
