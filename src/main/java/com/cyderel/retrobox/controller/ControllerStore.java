package com.cyderel.retrobox.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyderel.retrobox.config.ControllerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the external controller mappings in a SQLite database on the device. The buttons of a
 * mapping are stored as one text of "buttonCode=keyCode" pairs separated by commas.
 */
public class ControllerStore extends SQLiteOpenHelper {
    private static final String TABLE = "device_settings";

    private int[] buttonCodes;

    public ControllerStore(Context context) {
        super(context, "controllers.db", null, 1);
        buttonCodes = new ControllerConfig(context).getButtonCodes();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " descriptor TEXT, player INTEGER, enabled INTEGER, buttons TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every stored mapping, in the order they were added.
     */
    public List<DeviceSettings> getAll() {
        List<DeviceSettings> list = new ArrayList<DeviceSettings>();
        try (SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                DeviceSettings settings = new DeviceSettings();
                settings.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                settings.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                settings.setDescriptor(cursor.getString(cursor.getColumnIndexOrThrow("descriptor")));
                settings.setPlayer(cursor.getInt(cursor.getColumnIndexOrThrow("player")));
                settings.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0);
                String buttons = cursor.getString(cursor.getColumnIndexOrThrow("buttons"));
                if (!buttons.isEmpty()) {
                    for (String pair : buttons.split(",")) {
                        String[] codes = pair.split("=");
                        settings.setKeyCode(Integer.parseInt(codes[0]), Integer.parseInt(codes[1]));
                    }
                }
                list.add(settings);
            }
        }
        return list;
    }

    /**
     * Inserts a mapping whose id is -1 and gives it its new id; updates any other.
     */
    public void save(DeviceSettings settings) {
        ContentValues values = new ContentValues();
        values.put("name", settings.getDeviceName());
        values.put("descriptor", settings.getDescriptor());
        values.put("player", settings.getPlayer());
        values.put("enabled", settings.isEnabled() ? 1 : 0);
        values.put("buttons", buttonsText(settings));

        try (SQLiteDatabase db = getWritableDatabase()) {
            if (settings.getId() == -1) {
                settings.setId(db.insert(TABLE, null, values));
            } else {
                db.update(TABLE, values, "id = ?", new String[] {String.valueOf(settings.getId())});
            }
        }
    }

    public void delete(DeviceSettings settings) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(settings.getId())});
        }
    }

    private String buttonsText(DeviceSettings settings) {
        StringBuilder text = new StringBuilder();
        for (int buttonCode : buttonCodes) {
            int keyCode = settings.getKeyCode(buttonCode);
            if (keyCode != -1) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(buttonCode).append('=').append(keyCode);
            }
        }
        return text.toString();
    }
}
