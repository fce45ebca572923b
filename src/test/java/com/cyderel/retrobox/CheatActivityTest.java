/*
 * Robolectric tests that drive CheatActivity for one ROM through its toolbar menu, edit dialog,
 * list rows and selection action mode. Each check reloads a fresh CheatStore for the same ROM, so
 * it verifies what was written to storage, not what the screen holds in memory. open() starts the
 * screen with the ROM path extra, store() reads back the saved cheats, and save() fills and
 * submits the edit dialog. The last test calls CheatStore directly to check index shifting after a
 * removal, reloading into an already loaded store, and refusal when the cheat file cannot be
 * written.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListViewCompat;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.cyderel.retrobox.cheat.CheatStore;
import com.marvelSuperHeroes.capcomFighters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatActivityTest {
    /**
     * The cheat file is named after this path's file name. The last test shows this with
     * "cheats/Other.gba.cht" for "/games/Other.gba".
     */
    private static final String ROM = "/games/Quest.gba";

    private ActivityController<CheatActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheatActivity.class)
                .putExtra("ROM_FILE_PATH", ROM);
        return Robolectric.buildActivity(CheatActivity.class, intent).setup();
    }

    /**
     * A new store is built on every call, so each assertion sees the persisted state after the
     * preceding step.
     */
    private CheatStore store() {
        CheatStore store = new CheatStore(RuntimeEnvironment.getApplication(), ROM);
        store.load(true);
        return store;
    }

    private ListViewCompat list(Activity activity) {
        return activity.findViewById(R.id.cheat_list);
    }

    /** Types into the open edit dialog and presses its save button. */
    private AlertDialog save(String name, String code) {
        AlertDialog dialog = (AlertDialog) Screens.dialog();
        List<EditText> fields = Screens.editTexts(dialog.getWindow().getDecorView());
        fields.get(0).setText(name);
        fields.get(1).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return dialog;
    }

    @Test
    public void addsListsTogglesAndReturnsOk() {
        ActivityController<CheatActivity> controller = open();
        CheatActivity activity = controller.get();
        assertEquals("Cheats", Screens.title(activity, R.id.lang_selector_separator).toString());

        Screens.pressMenu(activity, R.id.lang_selector_separator, R.id.cheat_add);
        AlertDialog dialog = (AlertDialog) Screens.dialog();
        // The add dialog opens with "New cheat" already in the name field.
        assertEquals("New cheat", Screens.editTexts(dialog.getWindow().getDecorView()).get(0).getText().toString());
        assertFalse(save("Infinite HP", "0200F1A4:63").isShowing());

        TextView name = Screens.row(list(activity), 0).findViewById(R.id.shortcut_name);
        assertEquals("Infinite HP", name.getText().toString());
        // A newly added cheat is stored at index 0 and starts enabled.
        assertEquals("0200F1A4:63", store().codes.get(0));
        assertTrue(store().enabledStates.get(0));

        // the switch is stored and the list shows it after reopening
        Screens.row(list(activity), 0).findViewById(R.id.shortcut_switch).performClick();
        assertFalse(store().enabledStates.get(0));
        // A second screen rebuilds its list from storage, so its unchecked switch proves the tap
        // was saved and not just drawn.
        CheatActivity reopened = open().get();
        Switch toggle = Screens.row(list(reopened), 0).findViewById(R.id.shortcut_switch);
        assertFalse(toggle.isChecked());

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Leaving through the up arrow reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void badInputKeepsTheDialogWithItsText() {
        CheatActivity activity = open().get();
        // Three invalid inputs are tried in turn: an empty code, a code with no colon, and an
        // empty name. Each must leave the dialog open with the typed code intact and show the
        // cheat_save_failed toast. The dialog is dismissed at the end of each round so the next
        // round starts with none open.
        for (String[] input : new String[][] {{"Name", ""}, {"Name", "12345"}, {"", "0200F1A4:63"}}) {
            Screens.pressMenu(activity, R.id.lang_selector_separator, R.id.cheat_add);
            AlertDialog dialog = save(input[0], input[1]);
            assertTrue(dialog.isShowing());
            assertEquals(input[1], Screens.editTexts(dialog.getWindow().getDecorView()).get(1).getText().toString());
            assertEquals(activity.getString(R.string.cheat_save_failed), ShadowToast.getTextOfLatestToast());
            dialog.dismiss();
        }
        // None of the three attempts reached storage.
        assertEquals(0, store().names.size());
    }

    @Test
    public void selectsEditsCopiesAndDeletes() throws Exception {
        CheatStore seed = store();
        // Two cheats are seeded at indexes 0 and 1, and the second is disabled, before the screen
        // opens and loads them.
        seed.saveCheat("One", "00000001:01", true, 0, CheatStore.ChangeType.USER_ADD);
        seed.saveCheat("Two", "00000002:02", true, 1, CheatStore.ChangeType.USER_ADD);
        seed.setEnabled(1, false);
        CheatActivity activity = open().get();
        ListViewCompat list = list(activity);

        // a switch tap selects nothing
        Screens.row(list, 0).findViewById(R.id.shortcut_switch).performClick();
        // Tapping a row body starts selection. The action mode title reads "selected/total", so
        // "1/2" means one of two cheats is selected.
        Screens.row(list, 1).performClick();
        ActionMode mode = Screens.actionMode(activity);
        assertEquals("1/2", mode.getTitle().toString());
        Screens.row(list, 0).performClick();
        assertEquals("2/2", mode.getTitle().toString());
        // With two cheats selected, edit (R.id.start) and copy are hidden; they are shown only
        // when exactly one cheat is selected.
        assertFalse(mode.getMenu().findItem(R.id.start).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.action_copy).isVisible());

        // unselecting the first leaves one: edit works on the disabled second cheat
        Screens.row(list, 0).performClick();
        assertEquals("1/2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.start).isVisible());
        // Edit opens the same dialog as add, prefilled with the selected cheat's name.
        mode.getMenu().performIdentifierAction(R.id.start, 0);
        AlertDialog dialog = (AlertDialog) Screens.dialog();
        assertEquals("Two", Screens.editTexts(dialog.getWindow().getDecorView()).get(0).getText().toString());
        save("Second", "00000002:03");
        assertEquals("Second", store().names.get(1));
        // Saving an edit keeps the cheat's disabled state, both in storage and on the row's
        // switch.
        assertFalse(store().enabledStates.get(1));
        Switch toggle = Screens.row(list, 1).findViewById(R.id.shortcut_switch);
        assertFalse(toggle.isChecked());

        // copy appends "<name> - Copy" and opens the edit dialog on it
        Screens.row(list, 0).performClick();
        Screens.actionMode(activity).getMenu().performIdentifierAction(R.id.action_copy, 0);
        save("One - Copy", "00000001:01");
        // The copy is appended after the two existing cheats, at index 2.
        assertEquals("One - Copy", store().names.get(2));
        assertEquals(3, list.getAdapter().getCount());

        // delete the first and the copy after confirming
        Screens.row(list, 0).performClick();
        Screens.row(list, 2).performClick();
        // Delete first asks for confirmation, and only the positive button removes the selected
        // rows.
        Screens.actionMode(activity).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(1, store().names.size());
        // With "One" and the copy gone, "Second" moves down to index 0.
        assertEquals("Second", store().names.get(0));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void infoDialogFromToolbarAndEditDialog() {
        CheatActivity activity = open().get();
        String format = activity.getString(R.string.cheat_format_info);
        Screens.pressMenu(activity, R.id.lang_selector_separator, R.id.cheat_info);
        // The toolbar info item shows cheat_format_info as its message.
        assertEquals(format, Screens.message(Screens.dialog()));

        Screens.pressMenu(activity, R.id.lang_selector_separator, R.id.cheat_add);
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The edit dialog's neutral button opens the same format help.
        assertEquals(format, Screens.message(Screens.dialog()));
    }

    @Test
    public void storeKeepsIndexesAndRefusesWhatItCannotWrite() throws Exception {
        CheatStore cheats = store();
        for (int i = 0; i < 3; i++) {
            // This stores codes "00000000:00", "00000001:01" and "00000002:02" at indexes 0 to 2,
            // and each save must report success.
            assertTrue(cheats.saveCheat("C" + i, "0000000" + i + ":0" + i, true, i, CheatStore.ChangeType.USER_ADD));
        }
        // Removing index 1 leaves C0 and C2, with C2 moving to index 1, as the reloaded store
        // confirms.
        cheats.removeCheat(1);
        CheatStore reloaded = store();
        assertEquals(2, reloaded.names.size());
        assertEquals("C2", reloaded.names.get(1));
        // Loading with false into a store that already holds two entries is expected to give four,
        // so the two from the file are added to the held ones.
        reloaded.load(false);
        assertEquals(4, reloaded.names.size());

        // another game's store is empty; an unwritable file refuses and changes nothing
        CheatStore other = new CheatStore(RuntimeEnvironment.getApplication(), "/games/Other.gba");
        other.load(true);
        assertEquals(0, other.names.size());
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "cheats/Other.gba.cht");
        // mkdirs creates a directory at the path where the cheat file would go. Writing there
        // fails, so saveCheat must return false and leave the names list empty.
        file.mkdirs();
        assertFalse(other.saveCheat("C", "00000000:00", true, 0, CheatStore.ChangeType.USER_ADD));
        assertEquals(0, other.names.size());
    }
}
