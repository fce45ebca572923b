package com.cyderel.retrobox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's macros, kept in a SQLite database on the device. names, codes, times and enabled are
 * parallel lists in the order the macros were added: index i of each is one macro. A macro's code
 * is its code names joined with ",".
 */
public class MacroStore extends SQLiteOpenHelper {
    private static final String TABLE = "macros";

    public List<String> names = new ArrayList<>();
    public List<String> codes = new ArrayList<>();
    public List<Integer> times = new ArrayList<>();
    public List<Boolean> enabled = new ArrayList<>();
    /**
     * The row id of each macro, parallel to the public lists.
     */
    private List<Long> ids = new ArrayList<>();

    public MacroStore(Context context) {
        super(context, "macros.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " code TEXT, time INTEGER, enabled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the lists with the stored macros.
     */
    public void load() {
        ids.clear();
        names.clear();
        codes.clear();
        times.clear();
        enabled.clear();
        try (SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                codes.add(cursor.getString(cursor.getColumnIndexOrThrow("code")));
                times.add(cursor.getInt(cursor.getColumnIndexOrThrow("time")));
                enabled.add(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0);
            }
        }
    }

    /**
     * Appends a new macro, stored disabled. An empty code is refused.
     */
    public boolean insert(String name, int time, String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            ids.add(db.insert(TABLE, null, values(name, time, code, false)));
        }
        names.add(name);
        codes.add(code);
        times.add(time);
        enabled.add(false);
        return true;
    }

    /**
     * Replaces the macro at index. An empty code is refused.
     */
    public boolean update(String name, int time, String code, boolean isEnabled, int index) {
        if (code == null || code.isEmpty()) {
            return false;
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.update(TABLE, values(name, time, code, isEnabled), "id = ?", idArgs(index));
        }
        names.set(index, name);
        codes.set(index, code);
        times.set(index, time);
        enabled.set(index, isEnabled);
        return true;
    }

    public void setEnabled(int index, boolean isEnabled) {
        update(names.get(index), times.get(index), codes.get(index), isEnabled, index);
    }

    public void delete(int index) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", idArgs(index));
        }
        ids.remove(index);
        names.remove(index);
        codes.remove(index);
        times.remove(index);
        enabled.remove(index);
    }

    private ContentValues values(String name, int time, String code, boolean isEnabled) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("code", code);
        values.put("time", time);
        values.put("enabled", isEnabled ? 1 : 0);
        return values;
    }

    private String[] idArgs(int index) {
        return new String[] {String.valueOf(ids.get(index))};
    }
}
