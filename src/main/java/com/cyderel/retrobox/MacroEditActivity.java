/*
 * Edits one macro as a list of rows: row 0 is the name, row 1 the time, and each later row holds
 * one code slot from macroCodes. The last entry of macroCodes is kept empty as the slot for the
 * next code. Tapping a row opens a matching dialog, whose callback changes macroName, macroTime or
 * macroCodes and then has populateList rebuild every row from those fields. The starting values
 * come from the MACRO_* extras and survive recreation through the instance-state bundle. finish
 * sends them back under the same keys, with the codes joined by commas and always with RESULT_OK.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.config.ControllerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Macro edit view
public class MacroEditActivity extends AppCompatActivity {
    private ControllerConfig config;
    /**
     * Row maps for the SimpleAdapter, each holding a "main" label and a "sub" value; every
     * populateList call replaces them.
     */
    private List<Map<String, String>> items;
    /**
     * First visible row at the last tap, used as the list's scroll position after a rebuild.
     */
    private int itemIndex;
    /**
     * Position of the row last tapped, kept across recreation.
     */
    private int buttonIndex;
    private MaterialDialog materialDialog;
    private AlertDialog dialog;
    private ListView listView;

    private int macroId;
    private String macroName;
    private int macroTime;
    /**
     * One code name per slot, ending with an empty slot; the number of code rows equals its size.
     */
    private ArrayList<String> macroCodes;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onRestoreInstanceState reads
     * back.
     */
    private final String keyOperationBtn = "OPERATION_BTN";
    private final String keyItemNum = "ITEM_NUM";
    private final String keyMacroId = "USER_MACRO_ID";
    private final String keyMacroName = "USER_MACRO_NAME";
    private final String keyMacroCode = "USER_MACRO_CODE";
    private final String keyMacroTime = "USER_MACRO_TIME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro_edit);
        setupToolbar();

        // Create a controller configurator
        config = new ControllerConfig(this);

        // Get macro code and time
        macroId = getIntent().getIntExtra("MACRO_ID", 0);
        // Both launches in MacroActivity pass a non-null name and code, which the calls below on
        // these values require.
        macroName = getIntent().getStringExtra("MACRO_NAME");
        String macroCode = getIntent().getStringExtra("MACRO_CODE");
        // Splitting "A,B" gives [A, B], and splitting an empty string gives one empty entry, so
        // the list always starts with at least one slot.
        String[] macroCodes = macroCode.split(",");
        this.macroCodes = new ArrayList<>();
        for (int i = 0; i < macroCodes.length; i++) {
            this.macroCodes.add(macroCodes[i]);
        }

        // The local array shadows the field here. A non-empty first code means the macro already
        // has codes, so an empty slot is appended: "A,B" becomes [A, B, ""], while an empty code
        // keeps its single empty slot.
        if (!macroCodes[0].equals("")) {
            this.macroCodes.add("");
        }

        macroTime = getIntent().getIntExtra("MACRO_TIME", 60);
        // An empty name is replaced by a placeholder string, which finish returns if the user
        // never renames the macro.
        if (macroName.equals("")) {
            macroName = getString(R.string.macro_undefined);
        }

        // Initialize parameters
        buttonIndex = 0;
        // An itemIndex of 0 shows the list from the top.
        itemIndex = 0;

        // Show list view for the macro settings
        populateList();
    }

    /**
     * Saves the editing fields so a recreated activity keeps unsaved edits; the rows themselves
     * are rebuilt from these values on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (saveInstanceState != null) {
            saveInstanceState.putInt(keyOperationBtn, buttonIndex);
            saveInstanceState.putInt(keyItemNum, itemIndex);
            saveInstanceState.putInt(keyMacroId, macroId);
            saveInstanceState.putString(keyMacroName, macroName);
            saveInstanceState.putStringArrayList(keyMacroCode, macroCodes);
            saveInstanceState.putInt(keyMacroTime, macroTime);
        }
    }

    /**
     * Any key missing from the bundle leaves the value onCreate read from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyOperationBtn)) {
                buttonIndex = savedInstanceState.getInt(keyOperationBtn);
            }
            if (savedInstanceState.containsKey(keyItemNum)) {
                itemIndex = savedInstanceState.getInt(keyItemNum);
            }
            if (savedInstanceState.containsKey(keyMacroId)) {
                macroId = savedInstanceState.getInt(keyMacroId);
            }
            if (savedInstanceState.containsKey(keyMacroName)) {
                macroName = savedInstanceState.getString(keyMacroName);
            }
            if (savedInstanceState.containsKey(keyMacroCode)) {
                macroCodes = savedInstanceState.getStringArrayList(keyMacroCode);
            }
            if (savedInstanceState.containsKey(keyMacroTime)) {
                macroTime = savedInstanceState.getInt(keyMacroTime);
            }
            // The list onCreate built from the intent is rebuilt from the restored values.
            populateList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes with the edited values, then falls through to the superclass handler
            // because the case does not return.
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // The intent names MacroActivity, but it only carries the result extras back to the
        // caller.
        Intent data = new Intent(getApplicationContext(), MacroActivity.class);
        data.putExtra("MACRO_ID", macroId);
        data.putExtra("MACRO_NAME", macroName);

        String macroCode = "";
        // Joins the slots before the trailing one and stops at the first empty slot. For [A, B,
        // ""] the loop runs i = 0..1 and builds "A," then "A,B", since no comma follows index
        // size-2.
        for (int i = 0; i < macroCodes.size() - 1; i++) {
            if (!macroCodes.get(i).equals("")) {
                macroCode += macroCodes.get(i);
                if (i != macroCodes.size() - 2) {
                    macroCode += ",";
                }
            } else {
                break;
            }
        }

        // An empty string here makes MacroActivity discard the result.
        data.putExtra("MACRO_CODE", macroCode);
        data.putExtra("MACRO_TIME", macroTime);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.macro_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds the rows and the adapter entirely from macroName, macroTime and macroCodes, so
     * callers change those fields first.
     */
    private void populateList() {
        // Two fixed rows plus one row per code slot, so [A, B, ""] gives 5 rows.
        String[] keysArray = new String[macroCodes.size() + 2];
        String[] valuesArray = new String[keysArray.length];

        keysArray[0] = getString(R.string.library_title);
        keysArray[1] = getString(R.string.macro_time);

        // Code rows are numbered from 1: row 2 gets the code label plus 1, row 4 plus 3.
        for (int i = 2; i < keysArray.length; i++) {
            int j = i - 1;
            keysArray[i] = getString(R.string.macro_code) + j;
        }

        valuesArray[0] = macroName;
        valuesArray[1] = String.valueOf(macroTime);

        // Row i shows slot i-2, so row 2 holds macroCodes[0].
        for (int i = 2; i < valuesArray.length; i++) {
            valuesArray[i] = macroCodes.get(i - 2);
        }

        items = new ArrayList<>();
        for (int i = 0; i < keysArray.length; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("main", keysArray[i]);
            item.put("sub", valuesArray[i]);
            items.add(item);
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2, new String[]{"main", "sub"}, new int[]{android.R.id.text1, android.R.id.text2});

        listView = (ListView) findViewById(R.id.setting_list_view);
        if (listView != null) {
            listView.setAdapter(adapter);
            // Restores the scroll position recorded at the last tap, so a rebuild does not jump
            // back to the top.
            listView.setSelection(itemIndex);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        // Records the scroll position before the dialog's callback rebuilds the
                        // list.
                        itemIndex = parent.getFirstVisiblePosition();
                        buttonIndex = position;
                        showEditDialog(position);
                    }
                }
            });
        }
    }

    /**
     * Row 0 edits the name as text and row 1 the time as a number; any later row picks a code for
     * slot position-2 or deletes that slot.
     */
    private void showEditDialog(final int position) {
        if (position == 0) {
            // Prefilled with the row's current value.
            final EditText input = new EditText(this);
            input.setText(items.get(position).get("sub"));
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.library_title);
            builder.setView(input);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Get string from input
                    macroName = input.getText().toString();
                    updateItem(position, macroName);
                }
            });

            builder.setNegativeButton(R.string.dialog_cancel, null);
            dialog = builder.create();
            dialog.show();
        } else if (position == 1) {
            materialDialog = new MaterialDialog.Builder(this)
                    .title(R.string.macro_time)
                    .content(R.string.macro_time_content)
                    .inputRangeRes(2, 4, R.color.input_out_of_range)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(null, String.valueOf(macroTime), new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // The accepted digits are parsed into an int, and a negative number
                            // would be stored as 10.
                            int num = Integer.valueOf(input.toString());
                            if (num < 0) {
                                num = 10;
                            }
                            macroTime = num;
                            updateItem(position, String.valueOf(macroTime));
                        }
                    })
                    .build();
            materialDialog.show();
        } else {
            // The choices are the controller configuration's code names, and the chosen name is
            // stored in the slot exactly as listed.
            final String[] codeList = config.getCodeNames();
            materialDialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.macro_code) + (position - 1))
                    .items(codeList)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if(which >= 0) {
                                // The slot index is the row minus the two fixed rows, so row 4
                                // writes macroCodes[2].
                                macroCodes.set(position - 2, codeList[which]);
                                updateItem(position, codeList[which]);
                            }

                            return true;
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Removing a slot moves every later code up by one, so their labels
                            // shift down by one number. The trailing empty slot is kept, so one
                            // free row always remains.
                            if (position - 2 < macroCodes.size() - 1) {
                                macroCodes.remove(position - 2);
                            }
                            removeItem(position);
                        }
                    })
                    .negativeText(R.string.dialog_delete_title)
                    .positiveText(R.string.dialog_ok)
                    .build();
            materialDialog.show();
        }
    }

    /**
     * Writes the value into the row map, then populateList rebuilds all rows from the fields.
     */
    private void updateItem(int position, String value) {
        Map<String, String> item = items.get(position);
        item.put("sub", value);
        items.set(position, item);
        // The last code row is the trailing empty slot; once it is filled a new empty slot is
        // appended so a free row remains. With [A, ""] that row is 3 = 2 + 2 - 1.
        if (position == macroCodes.size() + 2 - 1) {
            macroCodes.add("");
        }
        populateList();
    }

    /**
     * Drops the row map, but populateList then rebuilds every row from macroCodes, so the rows
     * shown follow what the delete callback removed from that list.
     */
    private void removeItem(int position) {
        items.remove(position);
        populateList();
    }
}
