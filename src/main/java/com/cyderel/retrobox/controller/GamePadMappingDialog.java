package com.cyderel.retrobox.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.marvelSuperHeroes.capcomFighters.R;

/**
 * Waits for the input to assign to one button: shows the button and its current assignment, and
 * hands every key press and every joystick motion it receives to the callback. Its clear button
 * reports onMappingComplete, which unassigns the button.
 */
public class GamePadMappingDialog extends DialogFragment {
    private static final String KEY_BUTTON_TITLE = "BUTTON_TITLE";
    private static final String KEY_ASSIGNMENT = "CURRENT_ASSIGNMENT";

    public interface MappingCallback {
        void onMappingComplete();

        boolean onKeyMapped(int keyCode, KeyEvent event);

        boolean onMotionMapped(MotionEvent event);
    }

    private MappingCallback callback;

    public static GamePadMappingDialog newInstance(String buttonTitle, String currentAssignment) {
        GamePadMappingDialog dialog = new GamePadMappingDialog();
        Bundle args = new Bundle();
        args.putString(KEY_BUTTON_TITLE, buttonTitle);
        args.putString(KEY_ASSIGNMENT, currentAssignment);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(MappingCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog(getActivity()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only the press is handed on, so one push of a button maps once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && callback.onKeyMapped(event.getKeyCode(), event)) {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && callback.onMotionMapped(event)) {
                    return true;
                }
                return super.dispatchGenericMotionEvent(event);
            }
        };
        dialog.setTitle(getArguments().getString(KEY_BUTTON_TITLE));
        dialog.setMessage(getArguments().getString(KEY_ASSIGNMENT));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onMappingComplete();
                    }
                });
        return dialog;
    }
}
