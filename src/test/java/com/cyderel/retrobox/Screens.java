package com.cyderel.retrobox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives screens as a user would: toolbar menus, list rows, dialogs.
 */
final class Screens {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a toolbar menu item, as it is shown. */
    static void pressMenu(Activity activity, int toolbarId, int itemId) {
        idle();
        Toolbar toolbar = activity.findViewById(toolbarId);
        if (!toolbar.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("no menu item " + itemId);
        }
        idle();
    }

    static CharSequence title(Activity activity, int toolbarId) {
        return ((Toolbar) activity.findViewById(toolbarId)).getTitle();
    }

    /** Lays the list out and returns its row at position. */
    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a list row: the list's own item click. */
    static void tap(ListView list, int position) {
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The action mode the activity has open, from its actionMode field. */
    static ActionMode actionMode(Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private Screens() {
    }
}
