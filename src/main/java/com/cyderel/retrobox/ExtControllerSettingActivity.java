/*
 * Lists the per-device controller mappings saved in ControllerStore and lets the user toggle, add,
 * edit or delete them. Adding and editing take place in ExtControllerSettingEditActivity, which is
 * started for a result. operationType and selectedPosition remember which action and which row
 * were in progress, and they are kept in the saved instance state so that onActivityResult can
 * still apply the returned name, descriptor, player and button list after the activity is
 * recreated. Every change is saved to the store and the list is then rebuilt from getAll.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.controller.ControllerStore;
import com.cyderel.retrobox.controller.DeviceSettings;
import com.cyderel.retrobox.config.ControllerConfig;

import java.util.ArrayList;
import java.util.List;

public class ExtControllerSettingActivity extends AppCompatActivity {

    /**
     * Identifies results from the edit activity in onActivityResult.
     */
    private final int EDIT_REQUEST_CODE = 100;
    /**
     * Item ids for the long-press context menu, tested in onContextItemSelected.
     */
    private final int MENU_UPDATE_ID = 0;
    private final int MENU_DELETE_ID = 1;
    /**
     * Used both as an intent extra for the edit activity and as a saved-state key; the next two
     * keys are used only for saved state.
     */
    private final String KEY_OPERATION_TYPE = "OPERATION_TYPE";
    private final String KEY_ITEM_NUM = "ITEM_NUM";
    private final String KEY_ITEM_CALL = "ITEM_CALL";

    private ControllerConfig config;
    private ControllerStore controllerStore;
    private ControllerAdapter controllerAdapter;
    private AlertDialog dialog;

    private String operationType;
    private int selectedPosition;
    /**
     * Its order fixes the order of the button list exchanged with the edit activity: entry i of
     * DEVICE_BUTTONS is the key code for buttonIds[i].
     */
    private int[] buttonIds;
    private boolean calledPlaying;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_controller_setting);

        setupToolbar();

        config = new ControllerConfig(this);
        controllerStore = new ControllerStore(this);
        refreshList();
        // Must be loaded before any context-menu action or edit result uses it; refreshList does
        // not read it.
        buttonIds = config.getButtonCodes();

        // save flag set in intent, whether called while playing or not
        calledPlaying = getIntent().getBooleanExtra("CALLED_PLAYING", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the in-progress operation, so a result that arrives after recreation still knows
        // whether it is an add or an update and which row it concerns.
        if (outState != null) {
            outState.putString(KEY_OPERATION_TYPE, operationType);
            outState.putInt(KEY_ITEM_NUM, selectedPosition);
            outState.putBoolean(KEY_ITEM_CALL, calledPlaying);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each value is restored only when its key is present; otherwise the field keeps its
        // current value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_OPERATION_TYPE)) {
                operationType = savedInstanceState.getString(KEY_OPERATION_TYPE);
            }
            if (savedInstanceState.containsKey(KEY_ITEM_NUM)) {
                selectedPosition = savedInstanceState.getInt(KEY_ITEM_NUM);
            }
            if (savedInstanceState.containsKey(KEY_ITEM_CALL)) {
                calledPlaying = savedInstanceState.getBoolean(KEY_ITEM_CALL, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_controller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            case R.id.cheat_add:
                // get buttons from user
                operationType = "add";

                Intent editIntent = new Intent(ExtControllerSettingActivity.this, ExtControllerSettingEditActivity.class);
                editIntent.putExtra(KEY_OPERATION_TYPE, "add");
                startActivityForResult(editIntent, EDIT_REQUEST_CODE);
                result = true;
                break;

            case R.id.cheat_info:
                // show information about the settings screen
                AlertDialog.Builder dialog = new AlertDialog.Builder(ExtControllerSettingActivity.this);
                dialog.setTitle(getString(R.string.controller_help_title));
                dialog.setMessage(getString(R.string.controller_help_message));
                dialog.setPositiveButton(getString(R.string.ok), null);
                this.dialog = dialog.create();
                this.dialog.show();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // When the screen was not opened during play, no result is set, so the caller receives the
        // default RESULT_CANCELED.
        if (calledPlaying) {
            // set return intent addressed to SecondActivity
            Intent resultIntent = new Intent(getApplicationContext(), SecondActivity.class);
            setResult(Activity.RESULT_OK, resultIntent);
        }

        super.finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // These item ids match the cases in onContextItemSelected.
        menu.add(0, MENU_UPDATE_ID, 0, R.string.edit);
        menu.add(0, MENU_DELETE_ID, 0, R.string.dialog_delete_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed. It is kept in selectedPosition because
        // onActivityResult needs it later.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DeviceSettings currentSettings = controllerAdapter.getItem(info.position);
        selectedPosition = info.position;

        switch (item.getItemId()) {
            case MENU_UPDATE_ID:
                // get buttons from user
                operationType = "update";

                // Builds the button list in buttonIds order: with three button ids, indexes 0 to 2
                // hold the key codes that getKeyCode returns for the id at the same index.
                ArrayList<Integer> buttons = new ArrayList<Integer>(buttonIds.length);
                for (int i = 0; i < buttonIds.length; i++) {
                    int keyCode = currentSettings.getKeyCode(buttonIds[i]);
                    buttons.add(i, keyCode);
                }

                Intent editIntent = new Intent(ExtControllerSettingActivity.this, ExtControllerSettingEditActivity.class);
                editIntent.putExtra(KEY_OPERATION_TYPE, "update");
                editIntent.putExtra("DEVICE_DESCRIPTOR", currentSettings.getDescriptor());
                editIntent.putExtra("DEVICE_NAME", currentSettings.getDeviceName());
                editIntent.putExtra("PLAYER", currentSettings.getPlayer());
                editIntent.putIntegerArrayListExtra("DEVICE_BUTTONS", buttons);
                startActivityForResult(editIntent, EDIT_REQUEST_CODE);
                break;

            case MENU_DELETE_ID:
                // delete pressed item
                deleteItem(selectedPosition);
                break;

            default:
                break;
        }

        // Both handled cases still return the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results for other requests and cancelled edits are ignored.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DeviceSettings currentSettings;

            if (operationType.equals("add")) {
                // A new entry starts enabled.
                currentSettings = new DeviceSettings();
                currentSettings.setEnabled(true);
                currentSettings.setId(-1);
            } else {
                // For an update, the object at selectedPosition is modified in place and then
                // saved again.
                currentSettings = controllerAdapter.getItem(selectedPosition);
                controllerAdapter.remove(currentSettings);
            }

            Bundle extras = intent.getExtras();
            String name = extras.getString("DEVICE_NAME");
            String descriptor = extras.getString("DEVICE_DESCRIPTOR");
            int player = extras.getInt("PLAYER");
            ArrayList<Integer> buttons = extras.getIntegerArrayList("DEVICE_BUTTONS");

            // A result without a button list changes nothing.
            if (buttons != null) {
                boolean hasValue = false;

                currentSettings.setDeviceName(name);
                currentSettings.setDescriptor(descriptor);
                currentSettings.setPlayer(player);
                for (int i = 0; i < buttonIds.length; i++) {
                    currentSettings.setKeyCode(buttonIds[i], buttons.get(i));
                    // An entry of -1 does not count as an assigned button. The mapping is saved
                    // only if at least one button has another value, so a result where every entry
                    // is -1 is dropped.
                    if (buttons.get(i) != -1) {
                        hasValue = true;
                    }
                }

                if (hasValue) {
                    controllerStore.save(currentSettings);
                }
            }
            // Rebuilt from the store, so an update that is dropped shows its stored row again.
            refreshList();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.lang_selector_separator);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.controller_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds a new adapter from the store on every call and replaces controllerAdapter, so later
     * position lookups refer to the rebuilt list. Registering the list for a context menu is what
     * makes a long press open the edit and delete menu.
     */
    private void refreshList() {
        List<DeviceSettings> deviceList = controllerStore.getAll();
        controllerAdapter = new ControllerAdapter(this, R.layout.list_item_controller, deviceList);

        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(controllerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                DeviceSettings item = (DeviceSettings) listView.getItemAtPosition(position);

                // A tap flips the device's enabled flag; setItemEnabled then saves it and redraws
                // the list.
                item.setEnabled(!item.isEnabled());
                setItemEnabled(position, item.isEnabled());
            }
        });
        registerForContextMenu(listView);
    }

    /**
     * Sets the flag on the adapter item, saves that item and rebuilds the list from the store.
     */
    private void setItemEnabled(final int position, final boolean checked) {
        controllerAdapter.getItem(position).setEnabled(checked);
        controllerStore.save(controllerAdapter.getItem(position));
        refreshList();
    }

    /**
     * The entry is deleted from the store before the adapter and the list are refreshed.
     */
    private void deleteItem(final int position) {
        DeviceSettings currentSettings = controllerAdapter.getItem(position);
        controllerStore.delete(currentSettings);

        controllerAdapter.remove(currentSettings);
        refreshList();
    }

    private class ControllerAdapter extends ArrayAdapter<DeviceSettings> {

        private LayoutInflater inflater;

        public ControllerAdapter(Context context, int resourceId, List<DeviceSettings> items) {
            super(context, resourceId, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceSettings item = getItem(position);

            View itemView = convertView;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.list_item_controller, null);
            }

            // This checks the adapter's row-enabled state, not the device's enabled flag, which
            // drives the switch below.
            if (!isEnabled(position)) {
                itemView.setBackgroundColor(Color.BLACK);
            } else {
                TextView tvName = (TextView) itemView.findViewById(R.id.entry);
                Switch swcEnabled = (Switch) itemView.findViewById(R.id.checkBox);

                tvName.setText(item.getDeviceName());
                swcEnabled.setChecked(item.isEnabled());
            }

            return itemView;
        }
    }
}
