/*
 * Small replacement for the seek-bar preference library, which is not served here. It inflates
 * from a preferences XML with its default value, keeps an int under its key and shows it as the
 * summary; setCurrentValue sets and stores a new value.
 */
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class SeekBarPreference extends Preference {
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setCurrentValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    /**
     * Sets the value, stores it and shows it.
     */
    public void setCurrentValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }
}
