package com.cyderel.retrobox.config;

import android.content.Context;

import com.marvelSuperHeroes.capcomFighters.R;

import java.util.Arrays;

/**
 * The pad that controller mappings and macros refer to, and the texts that describe the cheat-code
 * format. Button codes 32 and 33 are the left and right analog sticks; the pad's directions and
 * buttons have the codes 0 to 11.
 */
public class ControllerConfig {
    private static final int[] BUTTON_CODES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 32, 33};
    private static final String[] BUTTON_NAMES = {"UP", "DOWN", "LEFT", "RIGHT", "A", "B", "X", "Y",
            "L", "R", "SELECT", "START", "L-STICK", "R-STICK"};
    /**
     * The edit screen's rows before the first button row: the device name and the player.
     */
    private static final int HEADER_ROWS = 2;

    private Context context;

    public ControllerConfig(Context context) {
        this.context = context;
    }

    public String getCheatFormatInfo() {
        return context.getString(R.string.cheat_format_info);
    }

    public String getCheatCodeHint() {
        return context.getString(R.string.cheat_code_hint);
    }

    /**
     * The order of this array is the order of the button lists that the two controller screens
     * exchange.
     */
    public int[] getButtonCodes() {
        return BUTTON_CODES.clone();
    }

    public boolean hasPlayerSetting() {
        return true;
    }

    /**
     * Row titles of the edit screen: device name, player, then one per button code.
     */
    public String[] getButtonTitles() {
        String[] titles = new String[HEADER_ROWS + BUTTON_NAMES.length];
        titles[0] = context.getString(R.string.prefs_device_name_pref_title);
        titles[1] = context.getString(R.string.player_number);
        System.arraycopy(BUTTON_NAMES, 0, titles, HEADER_ROWS, BUTTON_NAMES.length);
        return titles;
    }

    /**
     * The button code on a row of the edit screen, or -1 on the name and player rows.
     */
    public int getButtonCode(int row) {
        if (row < HEADER_ROWS || row >= HEADER_ROWS + BUTTON_CODES.length) {
            return -1;
        }
        return BUTTON_CODES[row - HEADER_ROWS];
    }

    /**
     * The names a macro step can take: the pad's directions and buttons, without the sticks.
     */
    public String[] getCodeNames() {
        return Arrays.copyOf(BUTTON_NAMES, BUTTON_NAMES.length - 2);
    }
}
