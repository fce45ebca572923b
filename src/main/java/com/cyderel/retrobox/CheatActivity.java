/*
 * Shows and edits the cheat list for the ROM whose path arrives in the "ROM_FILE_PATH" extra.
 * onCreate loads a CheatStore and copies its parallel names, codes and enabledStates lists into
 * CheatItem rows held by a CheatAdapter. Taps on a row's switch and on its body are both forwarded
 * through performItemClick to one item-click listener: switch taps flip the cheat's enabled state
 * in the store, while body taps toggle multi-choice selection and open a contextual action mode
 * that edits, copies or deletes the checked cheats. Adding and editing share one dialog, and
 * pendingChange decides which of the two its positive button performs; the store is always written
 * first and the adapter is changed only when the save succeeds.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.service.MacroService;
import com.cyderel.retrobox.cheat.CheatStore;
import com.cyderel.retrobox.cheat.CheatStore.ChangeType;
import com.cyderel.retrobox.config.ControllerConfig;

import java.util.ArrayList;
import java.util.List;

public class CheatActivity extends AppCompatActivity {

    /**
     * Assigned in loadList and read by the action-mode callback and by addCheat and updateCheat,
     * so none of those may run before onCreate has built the list.
     */
    private ListViewCompat listView;
    /**
     * Non-null only while the contextual selection bar is shown: it is set by the first row tap
     * and cleared in onDestroyActionMode, so the next tap after that starts a new mode.
     */
    private ActionMode actionMode;

    /**
     * Decides what the edit dialog's positive button does: USER_ADD calls addCheat and any other
     * value calls updateCheat. It must be set before showEditDialog opens the dialog.
     */
    private ChangeType pendingChange;

    private ControllerConfig config;
    private GameStore gameStore;
    private com.applovin.adview.AppLovinAdView adView;
    private CheatStore cheatStore;
    /**
     * Holds whichever dialog was shown last so onDestroy can dismiss it; each newly shown dialog
     * replaces the reference.
     */
    private AlertDialog dialog;
    private MacroService macroService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheat);

        actionMode = null;
        setupToolbar();

        gameStore = new GameStore(this);
        config = new ControllerConfig(this);

        String cheatListFile = getIntent().getStringExtra("ROM_FILE_PATH");
        cheatStore = new CheatStore(this,cheatListFile);

        // The store must be loaded before loadList runs, because loadList reads its names, codes
        // and enabledStates lists by a shared index.
        cheatStore.load(true);

        loadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cheat, menu);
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

            case R.id.cheat_info:
                showInfoDialog();
                result = true;
                break;

            case R.id.cheat_add:
                pendingChange = ChangeType.USER_ADD;
                // A new cheat is appended at the end, so its index is the current row count: with
                // 5 cheats it becomes index 5. The dialog is prefilled with a default name string
                // and an empty code.
                showEditDialog(listView.getCount(), getString(R.string.cheat_default_name), null);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        // Either helper may be null, so each lifecycle call is guarded.
        if (macroService != null) {
            macroService.pause();
        }
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (macroService != null) {
            macroService.resume();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (macroService != null) {
            macroService.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Always reports RESULT_OK with an empty intent, whether the screen is left through the up
     * button or through back.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        super.finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.lang_selector_separator);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.cheat_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds a new adapter from the store's three parallel lists on every call, which also drops
     * any selection highlight. Deletion calls it again so that list positions match store indexes
     * once more.
     */
    private void loadList() {
        List<CheatItem> items = new ArrayList<CheatItem>();
        for (int i = 0; i < cheatStore.names.size(); i++) {
            CheatItem item = new CheatItem();
            item.name = cheatStore.names.get(i);
            item.code = cheatStore.codes.get(i);
            item.enabled = cheatStore.enabledStates.get(i).booleanValue();

            items.add(item);
        }

        CheatAdapter adapter = new CheatAdapter(this, R.layout.list_item_cheat, items);

        listView = (ListViewCompat) findViewById(R.id.cheat_list);
        if (listView != null) {
            listView.setFastScrollEnabled(true);
            listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            listView.setItemsCanFocus(true);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Both the switch and the row body forward their clicks here (see
            // CheatAdapter.getView), so view is the child that was tapped and its id tells the two
            // cases apart.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListViewCompat listView = (ListViewCompat) parent;
                    CheatItem item = (CheatItem) listView.getItemAtPosition(position);
                    CheatAdapter adapter = (CheatAdapter) listView.getAdapter();

                    switch (view.getId()) {
                        case R.id.shortcut_switch:
                            item.enabled = !item.enabled;
                            setCheatEnabled(position, item.enabled);
                            // Taking the item out and putting it back at the same position makes
                            // the adapter bind that row again with the flipped state.
                            adapter.remove(item);
                            adapter.insert(item, position);
                            adapter.notifyDataSetChanged();
                            // The multiple-choice list toggled this position before the listener
                            // ran; a switch tap is no selection, so the check is put back.
                            listView.setItemChecked(position, !listView.isItemChecked(position));

                            break;

                        default:
                            if (actionMode == null) {
                                // The first row tap opens the action mode, and later taps reuse
                                // it.
                                actionMode = startSupportActionMode(actionModeCallback);
                            }

                            // The list's multiple-choice handling has already toggled this
                            // position before the listener runs, so membership in the checked list
                            // gives the row's new highlight.
                            ArrayList<Integer> checkedPositions = getCheckedPositions(listView);
                            adapter.remove(item);
                            item.checked = checkedPositions.contains(position);
                            adapter.insert(item, position);
                            adapter.notifyDataSetChanged();

                            int checkedItemCount = listView.getCheckedItemCount();
                            // The title shows checked rows out of the total, for example "2/7"
                            // when two of seven cheats are selected.
                            actionMode.setTitle(checkedItemCount + "/" + listView.getCount());
                            // Invalidating the mode runs onPrepareActionMode again, so the
                            // single-item actions are shown or hidden for the new count.
                            actionMode.invalidate();

                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns the positions whose entry in the list's sparse checked array is true.
     * SparseBooleanArray keeps its keys sorted, so the result is ascending. Positions that were
     * unchecked can stay in the array as false and are skipped here, and an empty list is returned
     * when the list has no choice state.
     */
    public ArrayList<Integer> getCheckedPositions(ListViewCompat listView) {
        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        if (checkedItemPositions != null) {
            int size = checkedItemPositions.size();
            for (int i = 0; i < size; i++) {
                if (checkedItemPositions.valueAt(i)) {
                    int position = checkedItemPositions.keyAt(i);
                    positions.add(position);
                }
            }
        }

        return positions;
    }

    /**
     * Saves through the store first and appends an enabled item to the end of the adapter only on
     * success; when the store rejects the save, false is returned and the adapter is untouched.
     * Callers pass the current row count as index, so the stored cheat and the appended row share
     * a position.
     */
    private Boolean addCheat(int index, String name, String code) {
        Boolean result;
        if (cheatStore.saveCheat(name, code, true, index, ChangeType.USER_ADD)) {
            CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
            CheatItem item = new CheatItem();
            item.enabled = true;
            item.code = code;
            item.name = name;
            adapter.add(item);
            adapter.notifyDataSetChanged();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Passes the cheat's current stored enabled flag to the save, so editing a cheat keeps the
     * stored flag unchanged. On success the adapter row at index is replaced by a new item built
     * from the edited text and drawn with that same flag.
     */
    private Boolean updateCheat(int index, String name, String code) {
        Boolean result;
        Boolean enabled = cheatStore.enabledStates.get(index);
        if (cheatStore.saveCheat(name, code, enabled, index, ChangeType.USER_UPDATE)) {
            CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
            CheatItem oldItem = adapter.getItem(index);
            adapter.remove(oldItem);
            CheatItem newItem = new CheatItem();
            newItem.enabled = enabled;
            newItem.code = code;
            newItem.name = name;
            adapter.insert(newItem, index);
            adapter.notifyDataSetChanged();

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private void setCheatEnabled(int index, Boolean enabled) {
        cheatStore.setEnabled(index, enabled);
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
        builder.setTitle(R.string.info_title);
        // The message text is supplied by ControllerConfig rather than by a string resource.
        builder.setMessage(config.getCheatFormatInfo());
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the name and code fields in code rather than from a layout. index is passed unchanged
     * to addCheat or updateCheat when the user confirms.
     */
    private void showEditDialog(final int index, String name, String code) {
        LinearLayout linearLayout = new LinearLayout(CheatActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText nameEdit = new EditText(CheatActivity.this);
        final EditText codeEdit = new EditText(CheatActivity.this);
        TextView nameText = new TextView(CheatActivity.this);
        TextView codeText = new TextView(CheatActivity.this);
        nameEdit.setText(name);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        if (code != null) {
            codeEdit.setText(code);
        }
        codeEdit.setHint(config.getCheatCodeHint());
        nameText.setText(R.string.cheat_name_label);
        codeText.setText(R.string.cheat_code_label);
        linearLayout.addView(nameText);
        linearLayout.addView(nameEdit);
        linearLayout.addView(codeText);
        linearLayout.addView(codeEdit);

        AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
        builder.setTitle(R.string.edit);
        builder.setView(linearLayout);
        builder.setNeutralButton(R.string.info_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showInfoDialog();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // The positive button gets a null listener here and its real click listener after show(),
        // because getButton only returns the button once the dialog is shown and AlertDialog's own
        // handler would close the dialog on every press. Handling the click directly lets a failed
        // save keep the dialog and the typed text open.
        builder.setPositiveButton(R.string.save, null);
        dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                String code = codeEdit.getText().toString();
                boolean result;

                // pendingChange is read when the button is pressed, not when the dialog was built.
                if (pendingChange == ChangeType.USER_ADD) {
                    result = addCheat(index, name, code);
                } else {
                    result = updateCheat(index, name, code);
                }

                // When the save fails, a long toast is shown and the dialog stays open so the
                // input can be corrected.
                if (!result) {
                    Toast.makeText(getApplicationContext(), R.string.cheat_save_failed, Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Data for one row. checked mirrors the list's choice state and is used only for the
     * background colour; a new item starts enabled and unchecked.
     */
    private class CheatItem {
        String name;
        String code;
        boolean enabled;
        boolean checked;

        public CheatItem() {
            this.enabled = true;
            this.checked = false;
        }
    }

    private class CheatAdapter extends ArrayAdapter<CheatItem> {
        private LayoutInflater inflater;

        public CheatAdapter(Context context, int resourceId, List<CheatItem> items) {
            super(context, resourceId, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CheatItem item = getItem(position);
            View itemView = convertView;

            if (itemView == null) {
                itemView = inflater.inflate(R.layout.list_item_cheat, null);
            }

            // Forwards a click on the switch or on the row body to the parent list as an item
            // click, with the clicked view's id as the row id, so the activity's single listener
            // can tell the two apart.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // parent is the list passed to getView, which this cast expects to be a
                    // ListViewCompat.
                    ListViewCompat listView = (ListViewCompat) parent;
                    listView.performItemClick(view, position, view.getId());
                }
            };

            Switch switchView = (Switch) itemView.findViewById(R.id.shortcut_switch);
            TextView nameView = (TextView) itemView.findViewById(R.id.shortcut_name);
            TextView codeView = (TextView) itemView.findViewById(R.id.shortcut_summary);
            LinearLayout cheatItem = (LinearLayout) itemView.findViewById(R.id.cheat_item);

            switchView.setOnClickListener(listener);
            cheatItem.setOnClickListener(listener);

            nameView.setText(item.name);
            codeView.setText(item.code);
            switchView.setChecked(item.enabled);

            // White is set first because a recycled row view may still carry another row's
            // highlight.
            itemView.setBackgroundColor(Color.WHITE);
            if (item.checked) {
                itemView.setBackgroundColor(Color.rgb(0, 188, 212));
            }

            return itemView;
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_cheat_action, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (listView != null) {
                int checkedItemCount = listView.getCheckedItemCount();
                // Edit (R.id.start) and the copy action work on a single cheat, so they are hidden
                // when more than one row is checked. With zero rows checked their visibility is
                // left as it was.
                if (checkedItemCount > 1) {
                    menu.findItem(R.id.start).setVisible(false);
                    menu.findItem(R.id.action_copy).setVisible(false);
                } else if (checkedItemCount == 1) {
                    menu.findItem(R.id.start).setVisible(true);
                    menu.findItem(R.id.action_copy).setVisible(true);
                }
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<Integer> checkedPositions = getCheckedPositions(listView);
            // With nothing selected, the click is consumed and the mode stays open.
            if (checkedPositions.size() == 0) {
                return true;
            }

            // Edit and copy act on the lowest checked position, because the list is ascending.
            int index = checkedPositions.get(0);

            switch (item.getItemId()) {
                case R.id.start:
                    String defaultName = cheatStore.names.get(index);
                    String defaultCode = cheatStore.codes.get(index);

                    pendingChange = ChangeType.USER_UPDATE;
                    showEditDialog(index, defaultName, defaultCode);
                    break;

                case R.id.action_copy:
                    // The copy is appended at the end with a " - Copy" suffix: a cheat named
                    // "Infinite HP" at index 2 in a list of 5 becomes "Infinite HP - Copy" at
                    // index 5. The edit dialog then opens in update mode on that new index so the
                    // copy can be renamed.
                    int newIndex = listView.getCount();

                    String newName = cheatStore.names.get(index) + " - Copy";
                    String newCode = cheatStore.codes.get(index);

                    addCheat(newIndex, newName, newCode);

                    pendingChange = ChangeType.USER_UPDATE;
                    showEditDialog(newIndex, newName, newCode);
                    break;

                case R.id.action_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheatActivity.this);
                    builder.setTitle(R.string.dialog_delete_title);
                    builder.setMessage(R.string.delete_question);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes from the highest position down so that earlier removals do
                            // not shift indexes still waiting to be removed. For checked positions
                            // [1, 3], index 3 goes first and index 1 is still correct afterwards.
                            // checkedPositions was captured when the action was clicked, so it
                            // survives mode.finish clearing the list's choices, and loadList then
                            // rebuilds the rows from the store.
                            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                                int index = checkedPositions.get(i);
                                cheatStore.removeCheat(index);
                            }

                            loadList();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    dialog = builder.create();
                    dialog.show();
                default:
                    break;
            }

            // The mode closes after every handled action, including while the delete confirmation
            // is still open.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next row tap start a new mode. Each item's checked flag
            // is reset so that no highlight survives once the choices are cleared.
            actionMode = null;
            listView.clearChoices();

            CheatAdapter adapter = (CheatAdapter) listView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                CheatItem item = adapter.getItem(i);
                adapter.remove(item);
                item.checked = false;
                adapter.insert(item, i);
            }

            adapter.notifyDataSetChanged();
        }
    };
}
