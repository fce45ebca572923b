/*
 * Robolectric tests for the macro list screen and the macro editor, with MacroStore reloaded
 * before every check. In the editor, row 0 is the name, row 1 the time in a MaterialDialog input,
 * and rows 2 onward are code slots, each picked from a MaterialDialog list. The list screen starts
 * the editor for a result, and returnTo presses the editor's up arrow and passes its result back,
 * which is how a macro gets stored. The last test calls MacroStore directly to check that empty
 * codes are refused and indexes shift after a delete.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListViewCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyderel.retrobox.data.MacroStore;
import com.marvelSuperHeroes.capcomFighters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacroTest {

    /**
     * A new store is loaded on each call, so assertions see what was saved rather than what the
     * screen holds.
     */
    private MacroStore store() {
        MacroStore store = new MacroStore(RuntimeEnvironment.getApplication());
        store.load();
        return store;
    }

    private MacroEditActivity startedEditor(Activity macros) {
        Intent intent = shadowOf(macros).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MacroEditActivity.class, intent).setup().get();
    }

    private void returnTo(Activity macros, MacroEditActivity editor) {
        // The editor's result code and intent are read after its up arrow is pressed, then passed
        // to the list screen.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        shadowOf(macros).receiveResult(new Intent(macros, MacroEditActivity.class),
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private String sub(MacroEditActivity editor, int row) {
        ListView list = editor.findViewById(R.id.setting_list_view);
        return ((TextView) Screens.row(list, row).findViewById(android.R.id.text2)).getText().toString();
    }

    private MaterialDialog tapRow(MacroEditActivity editor, int row) {
        Screens.tap((ListView) editor.findViewById(R.id.setting_list_view), row);
        return (MaterialDialog) Screens.dialog();
    }

    /** Chooses a code name for a slot row and confirms. */
    private void choose(MacroEditActivity editor, int row, int code) {
        MaterialDialog dialog = tapRow(editor, row);
        dialog.setSelectedIndex(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void addsAMacroFromTheEditor() {
        MacroActivity macros = Robolectric.buildActivity(MacroActivity.class).setup().get();
        assertEquals("Macros", Screens.title(macros, R.id.appbar).toString());
        Screens.pressMenu(macros, R.id.appbar, R.id.action_add);
        MacroEditActivity editor = startedEditor(macros);
        assertEquals("Macros", Screens.title(editor, R.id.appbar).toString());
        assertEquals("Undefined", sub(editor, 0));
        // A new macro starts with the name "Undefined" and a time of 60.
        assertEquals("60", sub(editor, 1));

        Screens.tap((ListView) editor.findViewById(R.id.setting_list_view), 0);
        AlertDialog nameDialog = (AlertDialog) Screens.dialog();
        Screens.editTexts(nameDialog.getWindow().getDecorView()).get(0).setText("Combo");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // a negative time becomes 10
        MaterialDialog time = tapRow(editor, 1);
        time.getInputEditText().setText("-5");
        time.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idle();
        // Confirming "-5" stores and shows 10 instead.
        assertEquals("10", sub(editor, 1));

        // filling the last slot adds an empty one; deleting a slot moves the next one up
        choose(editor, 2, 0);
        choose(editor, 3, 4);
        choose(editor, 4, 5);
        // Filling rows 2 to 4 adds a blank slot at row 5.
        assertEquals("", sub(editor, 5));
        // The negative button of a slot dialog deletes that slot. Row 3's code goes, and "B" from
        // row 4 moves up to row 3.
        tapRow(editor, 3).getActionButton(DialogAction.NEGATIVE).performClick();
        Screens.idle();
        assertEquals("B", sub(editor, 3));
        // deleting the trailing empty slot keeps it and every chosen code
        tapRow(editor, 4).getActionButton(DialogAction.NEGATIVE).performClick();
        Screens.idle();
        assertEquals("B", sub(editor, 3));
        // Deleting the trailing blank slot at row 4 removes nothing, so "B" stays at row 3 and row
        // 4 stays blank.
        assertEquals("", sub(editor, 4));

        returnTo(macros, editor);
        MacroStore stored = store();
        assertEquals("Combo", stored.names.get(0));
        // Chosen codes are stored joined by commas, the time is kept as 10, and a new macro starts
        // disabled.
        assertEquals("UP,B", stored.codes.get(0));
        assertEquals(10, (int) stored.times.get(0));
        assertFalse(stored.enabled.get(0));
        View row = Screens.row((ListView) macros.findViewById(R.id.game_macro_list), 0);
        assertEquals("UP,B", ((TextView) row.findViewById(R.id.list_view_item_code)).getText().toString());
        // The row icon is hidden while the macro is disabled.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_view_item_icon).getVisibility());

        // a macro with no code is not saved
        Screens.pressMenu(macros, R.id.appbar, R.id.action_add);
        // The new editor is returned with no code chosen, so no second macro is stored.
        returnTo(macros, startedEditor(macros));
        assertEquals(1, store().names.size());
    }

    @Test
    public void selectsEnablesModifiesDeletesAndHelps() throws Exception {
        MacroStore seed = store();
        // Seeds "One" with code "A" and "Two" with codes "B" and "X".
        seed.insert("One", 60, "A");
        seed.insert("Two", 30, "B,X");
        MacroActivity macros = Robolectric.buildActivity(MacroActivity.class).setup().get();
        ListViewCompat list = macros.findViewById(R.id.game_macro_list);

        Screens.row(list, 0).performClick();
        Screens.row(list, 1).performClick();
        ActionMode mode = Screens.actionMode(macros);
        assertEquals("2/2", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.action_enable).isVisible());
        // With two macros selected, enable and modify are hidden.
        assertFalse(mode.getMenu().findItem(R.id.action_modify).isVisible());

        Screens.row(list, 0).performClick();
        assertTrue(mode.getMenu().findItem(R.id.action_modify).isVisible());
        // After the first row is unselected only "Two" is selected, so enable acts on index 1 and
        // its row icon becomes visible.
        mode.getMenu().performIdentifierAction(R.id.action_enable, 0);
        assertTrue(store().enabled.get(1));
        assertEquals(View.VISIBLE, Screens.row(list, 1).findViewById(R.id.list_view_item_icon).getVisibility());

        // modify: the editor is prefilled and the result replaces the macro, still enabled
        Screens.row(list, 1).performClick();
        Screens.actionMode(macros).getMenu().performIdentifierAction(R.id.action_modify, 0);
        MacroEditActivity editor = startedEditor(macros);
        assertEquals("Two", sub(editor, 0));
        assertEquals("30", sub(editor, 1));
        // Row 3 is the second code slot, so it shows "X" from "B,X".
        assertEquals("X", sub(editor, 3));
        choose(editor, 3, 7);
        // the edit survives the editor being recreated
        Bundle state = new Bundle();
        // Here the saved Bundle is passed straight to setup without a Parcel round trip, and code
        // "Y" is still at row 3.
        editor.onSaveInstanceState(state);
        editor = Robolectric.buildActivity(MacroEditActivity.class, editor.getIntent()).setup(state).get();
        assertEquals("Y", sub(editor, 3));
        returnTo(macros, editor);
        // The edited macro replaces "Two" at index 1 and stays enabled.
        assertEquals("B,Y", store().codes.get(1));
        assertTrue(store().enabled.get(1));
        assertEquals(2, list.getAdapter().getCount());

        // delete the first after confirming
        Screens.row(list, 0).performClick();
        Screens.actionMode(macros).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete asks delete_question before removing anything.
        assertEquals(macros.getString(R.string.delete_question), Screens.message(Screens.dialog()));
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(1, store().names.size());
        assertEquals("Two", store().names.get(0));

        Screens.pressMenu(macros, R.id.appbar, R.id.action_help);
        // The help item shows help_macro_message.
        assertEquals(macros.getString(R.string.help_macro_message), Screens.message(Screens.dialog()));
    }

    @Test
    public void storeRefusesEmptyCodesAndKeepsIndexesAfterDelete() {
        MacroStore macros = store();
        // An empty code is refused on insert, and an update to an empty code is refused with the
        // stored code left unchanged.
        assertFalse(macros.insert("Empty", 60, ""));
        assertTrue(macros.insert("One", 60, "A"));
        assertTrue(macros.insert("Two", 60, "B"));
        assertTrue(macros.insert("Three", 60, "X"));
        assertFalse(macros.update("One", 60, "", true, 0));
        assertEquals("A", macros.codes.get(0));

        macros.delete(1);
        // After "Two" at index 1 is deleted, "Three" moves to index 1, so setEnabled(1) enables
        // "Three" and the reload shows "One" still disabled.
        macros.setEnabled(1, true);
        MacroStore reloaded = store();
        assertEquals(2, reloaded.names.size());
        assertEquals("Three", reloaded.names.get(1));
        assertTrue(reloaded.enabled.get(1));
        assertFalse(reloaded.enabled.get(0));
    }
}
