/*
 * Robolectric tests for the game screen (SecondActivity), the screens it launches, and the
 * settings reset reached from MainActivity. pressAndGetStarted presses a toolbar item and returns
 * the intent that was started for a result, so each launched screen can be built from that real
 * intent. The slot test writes a thumbnail image for slot 2, lays out the slot list so its rows
 * exist, checks the titles and covers, then passes the tapped slot back to the game. The settings
 * test seeds preferences, confirms the reset dialog, and checks which keys were restored, removed
 * or left alone.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyderel.retrobox.preference.SettingsActivity;
import com.cyderel.retrobox.savestate.SlotActivity;
import com.marvelSuperHeroes.capcomFighters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private static final String ROM = "/games/Quest.gba";
    /**
     * This is the Robolectric application; the file paths and default preferences in these tests
     * are resolved against it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SecondActivity openGame() {
        Intent intent = new Intent(app, SecondActivity.class).putExtra("ROM_FILE_PATH", ROM);
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    private Intent pressAndGetStarted(Activity activity, int itemId) {
        Screens.pressMenu(activity, R.id.toolbar, itemId);
        // Every game menu item tested here starts its screen for a result, so the started intent
        // is taken from that queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void gameScreenOpensTheInGameScreens() {
        SecondActivity game = openGame();
        // The title shows only the ROM's file name.
        assertEquals("Quest.gba", ((TextView) game.findViewById(R.id.game_title)).getText().toString());

        Intent cheats = pressAndGetStarted(game, R.id.action_cheats);
        assertEquals(CheatActivity.class.getName(), cheats.getComponent().getClassName());
        // The cheat screen gets the same ROM path the game was opened with.
        assertEquals(ROM, cheats.getStringExtra("ROM_FILE_PATH"));
        Intent macros = pressAndGetStarted(game, R.id.action_macros);
        assertEquals(MacroActivity.class.getName(), macros.getComponent().getClassName());
        Intent slots = pressAndGetStarted(game, R.id.action_save_states);
        assertEquals(SlotActivity.class.getName(), slots.getComponent().getClassName());

        Intent controllers = pressAndGetStarted(game, R.id.action_controllers);
        // Built from the intent the game sent, the controller screen is expected to finish with
        // RESULT_OK.
        Activity screen = Robolectric.buildActivity(ExtControllerSettingActivity.class, controllers).setup().get();
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void slotScreenReturnsTheTappedSlot() throws Exception {
        // Only slot 2 gets an image file, so slot 2 should show it and other slots should fall
        // back to the placeholder.
        File shot = new File(app.getFilesDir(), "states/Quest.gba.state2.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SecondActivity game = openGame();
        Intent intent = pressAndGetStarted(game, R.id.action_save_states);
        SlotActivity slots = Robolectric.buildActivity(SlotActivity.class, intent).setup().get();
        RecyclerView list = slots.findViewById(R.id.slot_list);
        // RecyclerView makes view holders only during layout. An exact 480 by 4000 measure lets
        // the holders at positions 0 and 2 exist for the lookups below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(10, list.getAdapter().getItemCount());

        View card = list.findViewHolderForAdapterPosition(2).itemView;
        // The slot 2 row title is "Slot 2: " followed by its state path, and that path is the
        // thumbnail path without ".png".
        assertEquals("Slot 2: " + shot.getPath().replace(".png", ""),
                ((TextView) card.findViewById(R.id.textview_title)).getText().toString());
        ImageView cover = card.findViewById(R.id.game_cover_image_view);
        // Robolectric's bitmap description records where the bitmap came from. Slot 2's names the
        // PNG written above, and slot 0's names the placeholder_game drawable.
        assertTrue(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription().contains("state2.png"));
        cover = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.game_cover_image_view);
        assertTrue(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription().endsWith("drawable/placeholder_game"));

        // A tap on a slot card finishes the slot screen, and the game shows the slot it received
        // as "Slot 2 selected".
        card.performClick();
        assertTrue(slots.isFinishing());
        shadowOf(game).receiveResult(intent, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
        assertEquals("Slot 2 selected", ((TextView) game.findViewById(R.id.slot_status)).getText().toString());
    }

    @Test
    public void settingsResetAsksThenRestoresDefaults() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.pressMenu(main, R.id.toolbar, R.id.action_settings);
        // Settings is started with a plain startActivity, not for a result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Settings", Screens.title(settings, R.id.toolbar).toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Three preferences are given non-default values. The "other" key is one the reset should
        // leave alone.
        prefs.edit().putInt("key_input_a_repeat", 7).putInt("pref_vpad_alpha_key", 40)
                .putString("list_audio_delay_key", "3").putString("other", "kept").apply();

        ListView entries = settings.findViewById(android.R.id.list);
        // The settings list has ten entries, and the first one is the reset.
        assertEquals(10, entries.getAdapter().getCount());
        Screens.tap(entries, 0);
        AlertDialog question = (AlertDialog) Screens.dialog();
        assertEquals(settings.getString(R.string.reset_all_message), Screens.message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // The reset restores the two ints to 2 and 100, removes the audio delay key, keeps
        // "other", and writes "simple_list" as the view type.
        assertEquals(2, prefs.getInt("key_input_a_repeat", 0));
        assertEquals(100, prefs.getInt("pref_vpad_alpha_key", 0));
        assertFalse(prefs.contains("list_audio_delay_key"));
        assertEquals("kept", prefs.getString("other", null));
        assertEquals("simple_list", prefs.getString("key_settings_display_view_type", null));
        assertEquals(settings.getString(R.string.reset_all_done), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // After the reset, the settings screen finishes and starts a new SettingsActivity.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
