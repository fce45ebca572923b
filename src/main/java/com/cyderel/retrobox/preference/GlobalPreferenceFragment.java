/*
 * Shows the global settings screen from the global_preferences resource and turns a click on the
 * reset-all entry into a confirmation dialog. Confirming removes a fixed set of stored settings,
 * blanks the save data path, writes the XML defaults back and sets several slider widgets to their
 * defaults. It then restarts the hosting activity so the screen shows the new values. Clicks on
 * any other preference get the default handling.
 */
package com.cyderel.retrobox.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.marvelSuperHeroes.capcomFighters.R;
import com.pavelsikun.seekbarpreference.SeekBarPreference;

public class GlobalPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.global_preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();

        // The null check covers preferences declared without a key; returning true marks the click
        // as handled, so the base class does nothing more with it.
        if (key != null && key.equals("key_global_settings_all_reset")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.reset_all_title))
                    .setMessage(getString(R.string.reset_all_message))
                    .setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Settings are reset before the activity finishes, and the
                                    // same intent then restarts it; the zero transitions suppress
                                    // the exit and enter animations so the reload looks instant.
                                    resetSettings(preference);

                                    // Refresh activity
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(0, 0);
                                    startActivity(getActivity().getIntent());
                                    getActivity().overridePendingTransition(0, 0);
                                }
                            }).show();
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Reset all settings
     */
    private void resetSettings(Preference preference) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext());
        // Removing a key makes it absent, which lets setDefaultValues below write its XML default
        // again.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Display and Language
        editor.remove("list_settings_layout_direction_key");
        editor.remove("list_video_filter_mode_key");
        editor.remove("checkbox_other_debug_show_fps");

        // Audio
        editor.remove("checkbox_audio_active_key");
        editor.remove("key_audio_volume");
        editor.remove("list_audio_delay_key");

        // Input
        editor.remove("pref_vpad_alpha_key");
        editor.remove("list_input_vibrate_key");
        editor.remove("list_input_slanting_key");
        editor.remove("key_list_input_button_margin");
        editor.remove("checkbox_input_ab_detect_key");

        // Layout
        editor.remove("list_layout_toolbar_key");
        editor.remove("list_layout_system_bar_key");
        editor.remove("checkbox_show_screen_battery_soc");
        editor.remove("checkbox_show_screen_time");
        editor.remove("key_input_a_repeat");
        editor.remove("key_input_b_repeat");
        editor.remove("key_input_x_repeat");
        editor.remove("key_input_y_repeat");

        // Game Auto Hide
        editor.remove("checkbox_auto_hide_virtual_input_key");

        // Auto save game when exit
        editor.remove("key_list_auto_save_when_game_exit");

        // Other
        editor.remove("key_list_other_snap_shot_size");
        editor.remove("list_other_snap_shot_format_key");

        // Fast forward
        editor.remove("key_list_fast_forward_type");

        // The save path is stored as an empty string rather than removed, so setDefaultValues
        // finds the key present and leaves it empty.
        editor.putString("key_settings_save_data_path", "");

        // apply updates the in-memory values at once and writes to disk later, so the defaults
        // step below already sees the removed keys.
        editor.apply();

        // Set default
        PreferenceManager.setDefaultValues(preference.getContext(),
                R.xml.global_preferences, true);

        // The on-screen sliders are set directly: both audio gains and the pad opacity go to 100,
        // and each of the four button repeat settings goes to 2. Each cast expects its key to be
        // declared as a SeekBarPreference in the XML.
        SeekBarPreference seekbar = (SeekBarPreference) findPreference("key_audio_gain_left");
        seekbar.setCurrentValue(100);

        seekbar = (SeekBarPreference) findPreference("key_audio_gain_right");
        seekbar.setCurrentValue(100);

        seekbar = (SeekBarPreference) findPreference("pref_vpad_alpha_key");
        seekbar.setCurrentValue(100);

        seekbar = (SeekBarPreference) findPreference("key_input_a_repeat");
        seekbar.setCurrentValue(2);

        seekbar = (SeekBarPreference) findPreference("key_input_b_repeat");
        seekbar.setCurrentValue(2);

        seekbar = (SeekBarPreference) findPreference("key_input_x_repeat");
        seekbar.setCurrentValue(2);

        seekbar = (SeekBarPreference) findPreference("key_input_y_repeat");
        seekbar.setCurrentValue(2);

        Toast.makeText(preference.getContext(), R.string.reset_all_done,
                Toast.LENGTH_LONG).show();
    }
}
