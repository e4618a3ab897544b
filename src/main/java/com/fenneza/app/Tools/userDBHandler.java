/*
 * Keeps records of downloaded packs in one SQLite table, "packs", and hands out a single shared
 * instance through getInstance. The table is made by createDataBase, not onCreate, which is empty,
 * so queries need createDataBase to have run first. The read methods take columns by position (0
 * _id, 1 title, 2 slug, 3 about, 4 enabled, 5 sort, 6 length, 7 price, 8 header) and turn rows
 * into slugs, ids, titles or PackItem objects. removePack only clears the enabled flag, and
 * onUpgrade adds the header column to databases at version 1.
 */
package com.fenneza.app.Tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenneza.app.PackItem;

import java.io.File;
import java.util.ArrayList;

public class userDBHandler extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 2;
    /**
     * Set by the constructor to the database directory plus a separator; checkDataBase appends
     * DB_NAME to it.
     */
    private static String DB_PATH;
    private static String DB_NAME = "userdb.sql";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static userDBHandler mInstance = null;
    public static final String PACKS_TABLE = "packs";
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_SLUG = "slug";
    public static final String COLUMN_NAME_ABOUT = "about";
    public static final String COLUMN_NAME_ENABLED = "enabled";
    public static final String COLUMN_NAME_SORT = "sort";
    public static final String COLUMN_NAME_LENGTH = "length";
    public static final String COLUMN_NAME_PRICE = "price";
    public static final String COLUMN_NAME_HEADER = "header";
    private SQLiteDatabase mDatabase;
    private final Context mContext;
    /**
     * The column order here fixes the positions that getTabSlugs, getTabIds, getDownloadedPacks,
     * getPackTitle and getPack read, so reordering it shifts every cursor index.
     */
    final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PACKS_TABLE + " ( " +
                    COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    COLUMN_NAME_TITLE + " TEXT,       " +
                    COLUMN_NAME_SLUG + " TEXT,       " +
                    COLUMN_NAME_ABOUT + " TEXT,       " +
                    COLUMN_NAME_ENABLED + " INTEGER,    " +
                    COLUMN_NAME_SORT + " INTEGER,    " +
                    COLUMN_NAME_LENGTH + " INTEGER,    " +
                    COLUMN_NAME_PRICE + " INTEGER,    " +
                    COLUMN_NAME_HEADER + " INTEGER    " +
                    " );";


    private userDBHandler(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + File.separator;
    }

    public static userDBHandler getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context is kept rather than the caller's, so the long-lived instance
            // does not hold on to a short-lived context.
            mInstance = new userDBHandler(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * When the file is missing, getReadableDatabase creates it at version 2 and runs the empty
     * onCreate, so the table must be created here; onUpgrade is not run for a new file.
     */
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            getReadableDatabase();
            this.getReadableDatabase().execSQL(SQL_CREATE_ENTRIES);
        }
    }

    /**
     * An open failure throws SQLiteException, which is caught and leaves checkDB null, so a
     * missing or unreadable file gives false; the probe handle is closed at once.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    @Override
    public synchronized void close() {
        if (mDatabase != null)
            mDatabase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("oldVersion", String.valueOf(oldVersion));
        switch (oldVersion) {
            case 1:
                String sqlAlter = "ALTER TABLE " + PACKS_TABLE + " ADD COLUMN " + COLUMN_NAME_HEADER + " INTEGER";
                db.execSQL(sqlAlter);
        }
    }


    /**
     * Returns every row, enabled or not; the caller owns the cursor and must close it.
     */
    public Cursor getDownloadedCursor() {
        String query_string = "SELECT * FROM " + PACKS_TABLE;
        return getReadableDatabase().rawQuery(query_string, null);
    }

    /**
     * In "FULL_MODE" the list starts with "typo", then each enabled slug in query order; two
     * enabled packs a and b give ["typo", a, b]. Other modes give only [a, b].
     */
    public ArrayList<String> getTabSlugs(String emotopadMode) {
        ArrayList<String> packSlugs = new ArrayList<String>();
        if (emotopadMode.equals("FULL_MODE")) packSlugs.add("typo");
        String query_string = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_ENABLED + " = 1";
        Cursor cursor = getReadableDatabase().rawQuery(query_string, null);
        if (cursor.moveToFirst()) {
            do {
                packSlugs.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return packSlugs;
    }

    /**
     * Same rows and order as getTabSlugs but without "typo", so in "FULL_MODE" a slug's index is
     * one more than its id's index.
     */
    public ArrayList<String> getTabIds() {
        ArrayList<String> PackIds = new ArrayList<String>();
        String query_string = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_ENABLED + " = 1";
        Cursor cursor = getReadableDatabase().rawQuery(query_string, null);
        if (cursor.moveToFirst()) {
            do {
                PackIds.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return PackIds;
    }

    /**
     * True only when exactly one row has the slug, enabled or not; zero or duplicate rows give
     * false. A null slug becomes the text "null".
     */
    public boolean isDownloaded(String slug) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_SLUG + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(slug)});
        boolean is_downloaded = cursor.getCount() == 1;
        cursor.close();
        return is_downloaded;
    }

    /**
     * Like isDownloaded, but the single matching row must also have enabled = 1.
     */
    public boolean isDownloadedAndEnabled(String slug) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + PACKS_TABLE +
                " WHERE " + COLUMN_NAME_SLUG + "=?" +
                " AND " + COLUMN_NAME_ENABLED + " =1";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(slug)});
        boolean is_downloaded = cursor.getCount() == 1;
        cursor.close();
        return is_downloaded;
    }


    /**
     * Returns null, not an empty list, when no row is enabled; columns 1 to 8 go to PackItem in
     * table order.
     */
    public ArrayList<PackItem> getDownloadedPacks() {
        String query_string = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_ENABLED + " = 1";
        Cursor cursor = getReadableDatabase().rawQuery(query_string, null);
        ArrayList<PackItem> packs = null;
        if (cursor.moveToFirst()) {
            packs = new ArrayList<PackItem>();
            do {
                packs.add(new PackItem(cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getInt(8)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return packs;
    }

    public void removePack(String slug) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues newValues = new ContentValues();
        // The row is kept and only disabled, so isDownloaded stays true while
        // isDownloadedAndEnabled turns false.
        newValues.put(COLUMN_NAME_ENABLED, "0");
        // The "0" is stored as 0 by the INTEGER column, so the enabled = 1 queries skip the row; a
        // slug with no row changes nothing.
        db.update(PACKS_TABLE, newValues, COLUMN_NAME_SLUG + "=?", new String[]{String.valueOf(slug)});
    }

    /**
     * Gives an empty string when no row matches, and the first row's title when several do.
     */
    public String getPackTitle(String slug) {
        String PackName = "";
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_SLUG + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(slug)});
        if (cursor.moveToFirst()) PackName = cursor.getString(1);
        cursor.close();
        return PackName;
    }


    /**
     * Looks up by _id and returns null when no row has it.
     */
    public PackItem getPack(int id) {
        PackItem item = null;

        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + PACKS_TABLE + " WHERE " + COLUMN_NAME_ID + "=" + id;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            item = new PackItem(cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getInt(8));
        }
        cursor.close();
        return item;
    }
}
