package com.cyderel.retrobox.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * The button mapping of one external controller: a key code per button code, where -1 means
 * unassigned.
 */
public class DeviceSettings implements Parcelable {
    private long id = -1;
    private String name;
    private String descriptor;
    private int player;
    private boolean enabled;
    private SparseIntArray keyCodes = new SparseIntArray();

    public DeviceSettings() {
    }

    public long getId() {
        return id;
    }

    /**
     * -1 marks a mapping that is not stored yet.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceName() {
        return name;
    }

    public void setDeviceName(String name) {
        this.name = name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public int getPlayer() {
        return player;
    }

    public void setPlayer(int player) {
        this.player = player;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getKeyCode(int buttonCode) {
        return keyCodes.get(buttonCode, -1);
    }

    public void setKeyCode(int buttonCode, int keyCode) {
        keyCodes.put(buttonCode, keyCode);
    }

    /**
     * Axis codes are Integer.MIN_VALUE plus flag bits below 4096; -1 (unassigned) and key codes
     * are not.
     */
    public boolean isAxis(int buttonCode) {
        return (getKeyCode(buttonCode) & 0xFFFFF000) == Integer.MIN_VALUE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(descriptor);
        dest.writeInt(player);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(keyCodes.size());
        for (int i = 0; i < keyCodes.size(); i++) {
            dest.writeInt(keyCodes.keyAt(i));
            dest.writeInt(keyCodes.valueAt(i));
        }
    }

    public static final Creator<DeviceSettings> CREATOR = new Creator<DeviceSettings>() {
        @Override
        public DeviceSettings createFromParcel(Parcel source) {
            DeviceSettings settings = new DeviceSettings();
            settings.id = source.readLong();
            settings.name = source.readString();
            settings.descriptor = source.readString();
            settings.player = source.readInt();
            settings.enabled = source.readInt() != 0;
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                settings.keyCodes.put(source.readInt(), source.readInt());
            }
            return settings;
        }

        @Override
        public DeviceSettings[] newArray(int size) {
            return new DeviceSettings[size];
        }
    };
}
