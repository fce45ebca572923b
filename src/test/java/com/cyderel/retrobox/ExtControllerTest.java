/*
 * Robolectric tests for the external-controller list screen and its editor screen. The list
 * launches the editor for a result; startedEditor builds that editor from the captured intent, and
 * returnTo finishes it and passes its result back to the list. That hand-back is how a mapping
 * gets saved, and the tests then read a fresh ControllerStore to check it. Input is made up in the
 * test: key() creates a key press from a chosen source, and stick() creates a joystick move with
 * one axis set. The tests cover naming, player choice, button and stick mapping, refusing input
 * from the wrong device, clearing, state restore, toggling, deletion and result codes.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyderel.retrobox.controller.ControllerStore;
import com.cyderel.retrobox.controller.DeviceSettings;
import com.cyderel.retrobox.controller.GamePadMappingDialog;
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
public class ExtControllerTest {
    /**
     * These are positions in the editor's list. Row 0 is the device name and row 1 the player, and
     * the A and left-stick rows sit at the positions given here.
     */
    private static final int ROW_A = 6;
    private static final int ROW_L_STICK = 14;

    /**
     * The last test shows that with this flag true the up arrow returns RESULT_OK, and with it
     * false a plain finish returns RESULT_CANCELED.
     */
    private ExtControllerSettingActivity openList(boolean calledPlaying) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtControllerSettingActivity.class)
                .putExtra("CALLED_PLAYING", calledPlaying);
        return Robolectric.buildActivity(ExtControllerSettingActivity.class, intent).setup().get();
    }

    /**
     * Reads the second text line of an editor row, where the current value is shown, such as
     * "Unassigned" or a key name.
     */
    private String sub(ExtControllerSettingEditActivity editor, int row) {
        ListView list = editor.findViewById(R.id.editmenu_list);
        return ((TextView) Screens.row(list, row).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Taps a button row and returns the mapping dialog it opens. */
    private Dialog tapButtonRow(ExtControllerSettingEditActivity editor, int row) {
        Screens.tap((ListView) editor.findViewById(R.id.editmenu_list), row);
        GamePadMappingDialog dialog = (GamePadMappingDialog) editor.getFragmentManager()
                .findFragmentByTag("GamePadMappingDialog");
        return dialog.getDialog();
    }

    private static KeyEvent key(int keyCode, int source) {
        long now = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, key code, then zero for repeat, meta
        // state, device id, scan code and flags, and finally the given source. The source decides
        // whether the editor accepts the key: a keyboard key is ignored and a gamepad key is
        // mapped.
        return new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, 0, source);
    }

    private static MotionEvent stick(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        // This makes a one-pointer ACTION_MOVE from a joystick source, with one axis set to the
        // given value and all other fields left at zero or one.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** Runs the editor for the intent the list screen started and hands its result back. */
    private ExtControllerSettingEditActivity startedEditor(Activity list) {
        // This takes the next queued for-result launch, so each call gets the editor started by
        // the latest menu press or long-press item.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExtControllerSettingEditActivity.class, intent).setup().get();
    }

    private void returnTo(Activity list, ExtControllerSettingEditActivity editor) {
        // The editor must finish before its result code and intent are passed to the list, whose
        // result handling stores the mapping.
        editor.finish();
        shadowOf(list).receiveResult(new Intent(list, ExtControllerSettingEditActivity.class),
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void addsAMappingFromGamepadInput() {
        ExtControllerSettingActivity list = openList(false);
        assertEquals("External controllers", Screens.title(list, R.id.lang_selector_separator).toString());
        Screens.pressMenu(list, R.id.lang_selector_separator, R.id.cheat_add);
        ExtControllerSettingEditActivity editor = startedEditor(list);
        // A new mapping shows every button as "Unassigned".
        assertEquals("Unassigned", sub(editor, ROW_A));

        // rename the device
        ListView rows = editor.findViewById(R.id.editmenu_list);
        Screens.tap(rows, 0);
        AlertDialog nameDialog = (AlertDialog) Screens.dialog();
        Screens.editTexts(nameDialog.getWindow().getDecorView()).get(0).setText("Pad");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("Pad", sub(editor, 0));

        // player: manual
        Screens.tap(rows, 1);
        AlertDialog playerDialog = (AlertDialog) Screens.dialog();
        // Item 1 of the player list is "Manual", and it is stored as player 1 (checked below).
        shadowOf(playerDialog.getListView()).performItemClick(1);
        Screens.idle();
        assertEquals("Manual", sub(editor, 1));

        // a keyboard key is ignored, a gamepad key is mapped
        Dialog mapping = tapButtonRow(editor, ROW_A);
        mapping.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        // The keyboard key leaves the row unassigned. The gamepad key then shows under its
        // KeyEvent.keyCodeToString name.
        assertEquals("Unassigned", sub(editor, ROW_A));
        mapping.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A), sub(editor, ROW_A));

        // any stick direction maps the whole stick
        tapButtonRow(editor, ROW_L_STICK).dispatchGenericMotionEvent(stick(MotionEvent.AXIS_Y, -1f));
        // An upward move on the Y axis is enough to assign the whole left stick.
        assertEquals("AXIS L-STICK", sub(editor, ROW_L_STICK));

        returnTo(list, editor);
        List<DeviceSettings> stored = new ControllerStore(list).getAll();
        assertEquals(1, stored.size());
        assertEquals("Pad", stored.get(0).getDeviceName());
        assertEquals(1, stored.get(0).getPlayer());
        // The A row is stored at key index 4 as a plain key, and the left stick is flagged as an
        // axis at index 32.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, stored.get(0).getKeyCode(4));
        assertTrue(stored.get(0).isAxis(32));
        assertFalse(stored.get(0).isAxis(4));
        TextView name = Screens.row((ListView) list.findViewById(R.id.device_list), 0).findViewById(R.id.entry);
        assertEquals("Pad", name.getText().toString());

        // a mapping with no button assigned is dropped
        Screens.pressMenu(list, R.id.lang_selector_separator, R.id.cheat_add);
        // An editor returned with no button assigned is dropped, so the store still holds one
        // mapping.
        returnTo(list, startedEditor(list));
        assertEquals(1, new ControllerStore(list).getAll().size());
    }

    @Test
    public void clearsAndRejectsInputFromAnotherDevice() {
        DeviceSettings pad = new DeviceSettings();
        pad.setDeviceName("Pad");
        // Unlike the last test's mapping, this one carries a device descriptor, and A and B are
        // stored at indexes 4 and 5.
        pad.setDescriptor("pad-1");
        pad.setEnabled(true);
        pad.setKeyCode(4, KeyEvent.KEYCODE_BUTTON_A);
        pad.setKeyCode(5, KeyEvent.KEYCODE_BUTTON_B);
        new ControllerStore(RuntimeEnvironment.getApplication()).save(pad);
        ExtControllerSettingActivity list = openList(false);

        // long-press: edit opens the editor with the stored mapping
        ListView devices = list.findViewById(R.id.device_list);
        Screens.row(devices, 0).performLongClick();
        Dialog menu = Screens.dialog();
        // Item 0 of the long-press menu is edit, and it opens the editor prefilled with the stored
        // mapping.
        shadowOf(((android.app.AlertDialog) menu).getListView()).performItemClick(0);
        ExtControllerSettingEditActivity editor = startedEditor(list);
        assertEquals("Pad", sub(editor, 0));
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A), sub(editor, ROW_A));

        tapButtonRow(editor, ROW_L_STICK).dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 1f));
        // A stick move sent to this mapping is refused with the wrong_device_type toast, and the
        // row stays unassigned.
        assertEquals(editor.getString(R.string.wrong_device_type), ShadowToast.getTextOfLatestToast());
        assertEquals("Unassigned", sub(editor, ROW_L_STICK));

        ((android.app.AlertDialog) tapButtonRow(editor, ROW_A))
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button of the A dialog clears that button back to "Unassigned".
        Screens.idle();
        assertEquals("Unassigned", sub(editor, ROW_A));
        // A gamepad D-pad key is refused on row 3 in the same way.
        tapButtonRow(editor, 3).dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN, InputDevice.SOURCE_GAMEPAD));
        assertEquals(editor.getString(R.string.wrong_device_type), ShadowToast.getTextOfLatestToast());

        // the edited mapping survives the editor being recreated from its parceled state
        ActivityController<ExtControllerSettingEditActivity> again = Robolectric.buildActivity(
                ExtControllerSettingEditActivity.class, editor.getIntent());
        Bundle state = new Bundle();
        editor.onSaveInstanceState(state);
        // The saved state is written to a Parcel and read back, so it goes through real
        // serialization, as when the system recreates the activity. The test class's loader is
        // passed to readBundle so any custom Parcelable in the state can be rebuilt.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        ExtControllerSettingEditActivity recreated = again.setup(restored).get();
        assertEquals("Unassigned", sub(recreated, ROW_A));
        returnTo(list, recreated);
        DeviceSettings updated = new ControllerStore(list).getAll().get(0);
        // The cleared A is stored as -1, while B, which was never touched, keeps its key.
        assertEquals(-1, updated.getKeyCode(4));
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, updated.getKeyCode(5));
    }

    @Test
    public void togglesDeletesShowsHelpAndReturnsOkOnlyWhilePlaying() {
        DeviceSettings pad = new DeviceSettings();
        pad.setDeviceName("Pad");
        pad.setEnabled(true);
        pad.setKeyCode(4, KeyEvent.KEYCODE_BUTTON_A);
        // This mapping has no descriptor and starts enabled.
        new ControllerStore(RuntimeEnvironment.getApplication()).save(pad);
        ExtControllerSettingActivity list = openList(true);
        ListView devices = list.findViewById(R.id.device_list);

        // Tapping a device row turns its mapping off, both in storage and on the row's switch.
        Screens.tap(devices, 0);
        assertFalse(new ControllerStore(list).getAll().get(0).isEnabled());
        assertFalse(((Switch) Screens.row(devices, 0).findViewById(R.id.checkBox)).isChecked());

        Screens.pressMenu(list, R.id.lang_selector_separator, R.id.cheat_info);
        assertEquals(list.getString(R.string.controller_help_message), Screens.message(Screens.dialog()));

        Screens.row(devices, 0).performLongClick();
        // Item 1 of the long-press menu deletes the mapping, emptying both the store and the list.
        shadowOf(((android.app.AlertDialog) Screens.dialog()).getListView()).performItemClick(1);
        assertTrue(new ControllerStore(list).getAll().isEmpty());
        assertEquals(0, devices.getAdapter().getCount());

        assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
        // Opened with CALLED_PLAYING set, the up arrow returns RESULT_OK. Without it, the screen
        // finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        ExtControllerSettingActivity notPlaying = openList(false);
        notPlaying.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notPlaying).getResultCode());
    }
}
