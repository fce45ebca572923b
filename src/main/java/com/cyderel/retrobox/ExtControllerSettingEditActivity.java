/*
 * Lets the user edit one external controller's settings: its device name, an optional player mode,
 * and one input assignment per button. onCreate builds a DeviceSettings either from the launching
 * intent (update mode) or from blank defaults, and refreshList turns it into two-line list rows.
 * Tapping a row opens a name dialog, a player chooser or a GamePadMappingDialog. Key and motion
 * events from that dialog go through handleDeviceEvent, which ties the settings to the first
 * device used and stores the code for the button at selectedPosition. finish packs the settings
 * back into the result intent in buttonCodes order, the same order onCreate reads them.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.config.ControllerConfig;
import com.cyderel.retrobox.controller.DeviceSettings;
import com.cyderel.retrobox.controller.GamePadMappingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for editing an external controller setting.
 */
public class ExtControllerSettingEditActivity extends AppCompatActivity
        implements GamePadMappingDialog.MappingCallback {
    /**
     * Reassigned on every refreshList call; the dialog handlers invalidate it after editing a row
     * in place.
     */
    private ListView listView;
    /**
     * One map per list row, with keys "main" (button title) and "sub" (current value);
     * showEditDialog reads and patches these maps directly.
     */
    private List<Map<String, String>> rows;
    /**
     * Parallel arrays indexed by list row: row 0 is the device name, row 1 is the player mode when
     * config has a player setting, and later rows are button assignments.
     */
    private String[] mainTitles;
    private String[] subTitles;
    /**
     * List row being edited; the mapping callbacks resolve it to a button code through
     * buttonCodeAt, so it must be set before the mapping dialog opens.
     */
    private int selectedPosition;
    /**
     * First visible row when an item was tapped, reapplied by refreshList so rebuilding the
     * adapter keeps the scroll place.
     */
    private int scrollPosition;
    /**
     * Holds only the most recent name or player dialog, so onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private ControllerConfig config;
    private DeviceSettings settings;
    private Handler handler;
    private GamePadMappingDialog mappingDialog;
    /**
     * The order of this array fixes the order of the DEVICE_BUTTONS list both read in onCreate and
     * written in finish.
     */
    private int[] buttonCodes;
    /**
     * Bundle keys for the state kept across recreation.
     */
    private final String keyOperationBtn = "OPERATION_BTN";
    private final String keyItemNum = "ITEM_NUM";
    private final String keyUserSettings = "USER_SETTINGS_DATA";

    /**
     * Set the screen layout and initialize variables.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_controller_setting_edit);
        setupToolbar();

        config = new ControllerConfig(this);
        handler = new Handler();
        buttonCodes = config.getButtonCodes();
        settings = new DeviceSettings();

        // Update mode expects DEVICE_BUTTONS to hold at least buttonCodes.length entries, position
        // i belonging to buttonCodes[i].
        if (getIntent().getStringExtra("OPERATION_TYPE").equals("update")) {
            // Retrieve and apply currently mapped key settings to each button.
            settings.setDeviceName(getIntent().getStringExtra("DEVICE_NAME"));
            settings.setDescriptor(getIntent().getStringExtra("DEVICE_DESCRIPTOR"));
            settings.setPlayer(getIntent().getIntExtra("PLAYER", 0));
            ArrayList<Integer> buttons = getIntent().getIntegerArrayListExtra("DEVICE_BUTTONS");
            for (int i = 0; i < buttonCodes.length; i++) {
                settings.setKeyCode(buttonCodes[i], buttons.get(i));
            }
        } else {
            // Apply empty all key settings.
            settings.setDeviceName(getString(R.string.prefs_device_name_default));
            settings.setDescriptor("");
            settings.setPlayer(0);
            for (int i = 0; i < buttonCodes.length; i++) {
                // -1 marks a button as unassigned; refreshList shows it as unassigned and
                // onMappingComplete writes it to clear a button.
                settings.setKeyCode(buttonCodes[i], -1);
            }
        }

        mainTitles = config.getButtonTitles();
        // These initial subtitles are placeholders; refreshList overwrites every row from settings
        // straight after.
        subTitles = new String[mainTitles.length];
        subTitles[0] = settings.getDeviceName();
        for (int i = 1; i < subTitles.length; i++) {
            subTitles[i] = getString(R.string.unassigned);
        }

        selectedPosition = 0;
        scrollPosition = 0;
        refreshList();
    }

    /**
     * Save instance data
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Settings go in as a Parcelable so assignments made before a rotation or process
            // recreation are not lost.
            outState.putInt(keyOperationBtn, selectedPosition);
            outState.putInt(keyItemNum, scrollPosition);
            outState.putParcelable(keyUserSettings, settings);
        }
    }

    /**
     * Restore saved instance data
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyOperationBtn)) {
                selectedPosition = savedInstanceState.getInt(keyOperationBtn);
            }
            if (savedInstanceState.containsKey(keyItemNum)) {
                scrollPosition = savedInstanceState.getInt(keyItemNum);
            }
            if (savedInstanceState.containsKey(keyUserSettings)) {
                // The restored settings replace the ones onCreate built from the intent, and the
                // list is rebuilt from them.
                settings = savedInstanceState.getParcelable(keyUserSettings);
            }
            // Rebuilds the rows and reapplies the restored scroll position.
            refreshList();
        }
    }

    /**
     * Handle option menu of toolbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the overridden finish, so the edited settings are returned as
                // the result just as on back.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the key assignment of the selected button.
     */
    @Override
    public void onMappingComplete() {
        // Despite the callback name, this clears the selected button: its code is reset to -1 and
        // the row shows unassigned again; nothing changes if config returns -1 for the row.
        int buttonId = buttonCodeAt(selectedPosition);

        if (buttonId != -1) {
            settings.setKeyCode(buttonId, -1);
            refreshList();
        }
    }

    /**
     * Callback that receives a key event for the button being mapped.
     */
    @Override
    public boolean onKeyMapped(int keyCode, KeyEvent event) {
        boolean eventProcessed = false;

        // Ignore events that come from a keyboard.
        if (event.getSource() != InputDevice.SOURCE_KEYBOARD) {
            eventProcessed = handleDeviceEvent(keyCode, event.getDevice());
        }

        // The dialog is closed 500 ms after the assignment is stored, but only if the event was
        // handled and the dialog was showing when the event arrived.
        if (eventProcessed && mappingDialog.getShowsDialog()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mappingDialog.onDismiss(mappingDialog.getDialog());
                }
            }, 500);
        }

        return eventProcessed;
    }

    /**
     * Callback that receives a motion event for the button being mapped.
     */
    @Override
    public boolean onMotionMapped(MotionEvent event) {
        boolean eventProcessed = false;
        int keyCode = 0;

        float axisX = event.getAxisValue(MotionEvent.AXIS_X);
        float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
        float axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
        float axisRZ = event.getAxisValue(MotionEvent.AXIS_RZ);
        float axisLTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        float axisRTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        float axisBrake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        float axisGas = event.getAxisValue(MotionEvent.AXIS_GAS);

        // The first matching test wins, so axes are prioritised in this order. For example X = 0.7
        // and Y = 0.8 records L-stick right because X is checked first. Sticks must pass half
        // deflection, while triggers, brake and gas count on any nonzero value.
        if (axisX > 0.5) {
            keyCode = -2147483647; // L-stick right
        } else if (axisX < -0.5) {
            keyCode = -2147483646; // L-stick left
        } else if (axisY > 0.5) {
            keyCode = -2147483644; // L-stick down
        } else if (axisY < -0.5) {
            keyCode = -2147483640; // L-stick up
        } else if (axisZ > 0.5) {
            keyCode = -2147483632; // R-stick right
        } else if (axisZ < -0.5) {
            keyCode = -2147483616; // R-stick left
        } else if (axisRZ > 0.5) {
            keyCode = -2147483584; // R-stick down
        } else if (axisRZ < -0.5) {
            keyCode = -2147483520; // R-stick up
        } else if (axisLTrigger != 0.0f) {
            keyCode = -2147483392; // L trigger
        } else if (axisRTrigger != 0.0f) {
            keyCode = -2147483136; // R trigger
        } else if (axisBrake != 0.0f) {
            keyCode = -2147482624; // brake
        } else if (axisGas != 0.0f) {
            keyCode = -2147481600; // gas
        }

        // 0 means no axis passed its threshold; the event is then left unconsumed and the dialog
        // stays open.
        if (keyCode != 0){
            eventProcessed = handleDeviceEvent(keyCode, event.getDevice());

            // Unlike the key path, the dialog is closed at once with no delay.
            if (mappingDialog.getShowsDialog()) {
                mappingDialog.onDismiss(mappingDialog.getDialog());
            }
        }

        return eventProcessed;
    }

    /**
     * Dismiss the edit dialog when screen transition or application end.
     */
    @Override
    public void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Reflect edited button assignments on the transition source screen.
     */
    @Override
    public void finish() {
        // Extras use the same keys onCreate reads, so the caller can feed this result back in
        // update mode.
        Intent data = new Intent(getApplicationContext(), ExtControllerSettingActivity.class);
        data.putExtra("DEVICE_NAME", settings.getDeviceName());
        data.putExtra("DEVICE_DESCRIPTOR", settings.getDescriptor());
        data.putExtra("PLAYER", settings.getPlayer());
        ArrayList<Integer> buttons = new ArrayList<>(buttonCodes.length);
        for (int i = 0; i < buttonCodes.length; i++) {
            // Since i always equals the list size here, add(i, ...) appends, keeping button order
            // aligned with buttonCodes.
            buttons.add(i, settings.getKeyCode(buttonCodes[i]));
        }
        data.putIntegerArrayListExtra("DEVICE_BUTTONS", buttons);
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Set the toolbar layout of the screen.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the up (back) button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.button_mapping);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Get the button ID that is specified with an index.
     */
    private int buttonCodeAt(int itemNum) {
        // List rows and config button indices share one numbering, so row n maps straight to
        // config button n, including the non-button rows at the top.
        return config.getButtonCode(itemNum);
    }

    /**
     * Redraw the list when data of this screen has been changed.
     */
    private void refreshList() {
        int buttonIndex;

        // Set device name.
        if (config.hasPlayerSetting()) {
            buttonIndex = 1;
        } else {
            buttonIndex = 0;
        }
        subTitles[0] = settings.getDeviceName();

        // Set the player number.
        if (config.hasPlayerSetting()) {
            // Player values other than 0 and 1 leave the previous subtitle unchanged.
            switch (settings.getPlayer()) {
                case 0:
                    subTitles[1] = getString(R.string.player_number_auto);
                    break;
                case 1:
                    subTitles[1] = getString(R.string.player_number_manual);
                    break;
                default:
                    break;
            }
        }

        // Set current input assignments. (Re-mapping when already assigned.)
        for (int i = buttonIndex +1; i < mainTitles.length; i++) {
            int buttonCode = buttonCodeAt(i);
            int keyCode = settings.getKeyCode(buttonCode);

            if (keyCode != -1) {
                // isAxis decides whether the stored code is one of the axis codes below or an
                // ordinary KeyEvent key code.
                if (settings.isAxis(buttonCode)) {
                    // For axis input.
                    switch (keyCode) {
                        case -2147483646:
                            subTitles[i] = "AXIS L-STICK LEFT";
                            break;
                        case -2147483647:
                            subTitles[i] = "AXIS L-STICK RIGHT";
                            break;
                        case -2147483644:
                            subTitles[i] = "AXIS L-STICK DOWN";
                            break;
                        case -2147483640:
                            subTitles[i] = "AXIS L-STICK UP";
                            break;
                        // This and the whole R-stick code below are only produced by
                        // handleDeviceEvent when it collapses a stick direction for button IDs 32
                        // and 33.
                        case -2147483633:
                            subTitles[i] = "AXIS L-STICK";
                            break;
                        case -2147483616:
                            subTitles[i] = "AXIS R-STICK LEFT";
                            break;
                        case -2147483632:
                            subTitles[i] = "AXIS R-STICK RIGHT";
                            break;
                        case -2147483584:
                            subTitles[i] = "AXIS R-STICK DOWN";
                            break;
                        case -2147483520:
                            subTitles[i] = "AXIS R-STICK UP";
                            break;
                        case -2147483408:
                            subTitles[i] = "AXIS R-STICK";
                            break;
                        case -2147483392:
                            subTitles[i] = "AXIS LTRIGGER";
                            break;
                        case -2147483136:
                            subTitles[i] = "AXIS RTRIGGER";
                            break;
                        case -2147482624:
                            subTitles[i] = "AXIS BRAKE";
                            break;
                        case -2147481600:
                            subTitles[i] = "AXIS GAS";
                            break;
                        default:
                            subTitles[i] = "Unknown";
                            break;
                    }
                } else {
                    // For key press input.
                    subTitles[i] = KeyEvent.keyCodeToString(keyCode);
                }
            } else {
                // Apply unassigned for unmapped buttons.
                subTitles[i] = getString(R.string.unassigned);
            }
        }

        // Build the rows of the list.
        rows = new ArrayList<Map<String, String>>();
        // Rows are rebuilt from scratch, and a new adapter and click listener are set on each
        // refresh.
        for (int i = 0; i < mainTitles.length; i++) {
            Map<String, String> cols = new HashMap<String, String>();
            cols.put("main", mainTitles[i]);
            cols.put("sub", subTitles[i]);
            rows.add(cols);
        }

        // Set the character string with TwoLineListItem (2-column) type list item for each row.
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                rows,
                android.R.layout.simple_list_item_2,
                new String[] {"main", "sub"},
                new int[] {android.R.id.text1, android.R.id.text2} );

        listView = (ListView)findViewById(R.id.editmenu_list);
        if (listView != null) {
            listView.setAdapter(adapter);
            // setSelection scrolls so that the saved first visible row is at the top again.
            listView.setSelection(scrollPosition);

            // Operation at item tap (begin input watching or open edit dialog).
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        // Both values are recorded before the dialog opens so the mapping
                        // callbacks and a later refresh use them.
                        scrollPosition = parent.getFirstVisiblePosition();
                        selectedPosition = position;
                        showEditDialog(position);
                    }
                }
            });
        }
    }

    /**
     * Show edit dialog while changing the settings of each control item.
     */
    private void showEditDialog(final int position) {
        // Row 0 is always the device name, so it gets a free-text editor instead of mapping.
        if (position == 0) {
            // Set text format for editing.
            final EditText editText = new EditText(this);
            // The editor is prefilled from the row's current subtitle, which refreshList keeps
            // equal to the device name.
            editText.setText(rows.get(position).get("sub"));
            editText.setInputType(InputType.TYPE_CLASS_TEXT);

            // Set a dialog for editing the device name.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prefs_device_name_pref_title);
            builder.setView(editText);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString();
                    settings.setDeviceName(name);
                    // The row map is patched in place and the views invalidated instead of
                    // rebuilding the list; settings is updated too, so a later refreshList shows
                    // the same value.
                    Map<String, String> row = rows.get(position);
                    row.put("sub", name);
                    rows.set(position, row);
                    listView.invalidateViews();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
            dialog.show();
        } else if (position == 1 && config.hasPlayerSetting()) {
            // Set dialog for the input target player setting.
            final String[] players = {getString(R.string.player_number_auto), getString(R.string.player_number_manual)};

            // Set a dialog for choosing the player setting.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.player_number));

            builder.setItems(players, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen index is stored directly: 0 for auto and 1 for manual, the same
                    // values refreshList turns back into text.
                    settings.setPlayer(which);
                    Map<String, String> row = rows.get(position);
                    row.put("sub", players[which]);
                    rows.set(position, row);
                    listView.invalidateViews();
                }
            });

            dialog = builder.create();
            dialog.show();
        } else {
            // Set the title of the button to be edited.
            String button = rows.get(position).get("main") + getString(R.string.right_side);
            String assignment = rows.get(position).get("sub");

            mappingDialog = GamePadMappingDialog.newInstance(button, assignment);
            // Registering this activity sends onKeyMapped, onMotionMapped and onMappingComplete
            // here.
            mappingDialog.setCallback(this);
            mappingDialog.show(getFragmentManager(), "GamePadMappingDialog");
        }
    }

    /**
     * Save the input information of the key whose settings have been changed.
     */
    private boolean handleDeviceEvent(int keyCode, InputDevice inputDevice) {
        // Devices with no name fall back to the default device name string.
        String name = (inputDevice != null) ? inputDevice.getName() : null;
        if (name == null) name = getString(R.string.prefs_device_name_default);

        String descriptor = null;
        // InputDevice.getDescriptor exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT > 15 && inputDevice != null) {
            descriptor = inputDevice.getDescriptor();
        }
        if (descriptor == null) descriptor = "";

        // A settings object with an empty descriptor adopts the descriptor of the first device
        // that sends a mapped input; after that, only events from that same descriptor are stored.
        if (settings.getDescriptor().isEmpty()) {
            settings.setDescriptor(descriptor);
        }

        // Save event information that match the device being edited.
        if (settings.getDescriptor().equals(descriptor)) {
            // For buttons 32 and 33, any direction of a stick is stored as the whole stick.
            int buttonId = buttonCodeAt(selectedPosition);
            // For button IDs 32 and 33, a stick direction is widened to the whole stick. For
            // example, pushing the left stick up (-2147483640) stores -2147483633, shown as "AXIS
            // L-STICK".
            if (buttonId == 32 || buttonId == 33) {
                switch (keyCode) {
                    case -2147483646:
                    case -2147483647:
                    case -2147483644:
                    case -2147483640:
                        keyCode = -2147483633;
                        break;
                    case -2147483616:
                    case -2147483632:
                    case -2147483584:
                    case -2147483520:
                        keyCode = -2147483408;
                        break;
                    default:
                        break;
                }
            }

            // Registered as a key assignment.
            settings.setKeyCode(buttonId, keyCode);

            // Take the device name when no name has been set.
            if (settings.getDeviceName().equals(getString(R.string.prefs_device_name_default))) {
                settings.setDeviceName(name);
            }

            refreshList();
        } else {
            // Show warning toast for different input device.
            Toast toast = Toast.makeText(getApplicationContext(), R.string.wrong_device_type, Toast.LENGTH_LONG);
            toast.show();
        }

        // True is returned on both branches, so the caller treats even a rejected device's event
        // as consumed and onKeyMapped still schedules the dialog to close.
        return true;
    }
}
