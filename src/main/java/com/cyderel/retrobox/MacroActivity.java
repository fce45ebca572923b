/*
 * Lists the saved macros held by a MacroStore and lets the user add, edit, toggle and delete them.
 * The store's names, codes, enabled and times lists are all indexed by macro position. Adding or
 * modifying a macro sends its fields to MacroEditActivity under the MACRO_* extras with
 * requestCode, and onActivityResult reads the same keys back; an id at or beyond the store size
 * means a new macro. Tapping rows opens a contextual action mode whose title shows the checked
 * count and whose actions work on the list's checked positions. After a store change the list is
 * either rebuilt by populateList or patched in place by addMacro and updateMacro.
 */
package com.cyderel.retrobox;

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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.service.MacroService;
import com.cyderel.retrobox.data.MacroStore;

import java.util.ArrayList;
import java.util.List;

// Macro record view
public class MacroActivity extends AppCompatActivity {
    /**
     * Each lifecycle hook touches adView and service only when they are non-null, forwarding
     * pause, resume and destroy to them.
     */
    private com.applovin.adview.AppLovinAdView adView;
    private GameStore gameStore;
    private MacroStore store;
    private MacroService service;
    private ListViewCompat listView;

    private AlertDialog dialog;
    private ActionMode actionMode;

    /**
     * The add and modify launches share this request code, and onActivityResult ignores results
     * that carry any other code.
     */
    private final int requestCode = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro);

        // Initialize the action mode
        actionMode = null;

        // Show the toolbar
        setupToolbar();

        gameStore = new GameStore(this);

        // Create the macro store and load its macros
        store = new MacroStore(this);
        // The store is loaded before populateList, which reads its lists to build the rows.
        store.load();

        // Show list view for macros
        populateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate options bar items
        getMenuInflater().inflate(R.menu.menu_macro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent intent = new Intent(this, MacroEditActivity.class);
                // An id equal to the current macro count marks a new macro, so onActivityResult
                // appends instead of updating; with 3 stored macros the id is 3.
                intent.putExtra("MACRO_ID", store.enabled.size());
                intent.putExtra("MACRO_NAME", "");
                intent.putExtra("MACRO_CODE", "");
                // The editor starts with an empty name and code and a time of 60, the same default
                // onActivityResult and MacroEditActivity use when the extra is missing.
                intent.putExtra("MACRO_TIME", 60);
                startActivityForResult(intent, requestCode);
                return true;
            case R.id.action_help:
                showHelpDialog();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (service != null) {
            service.pause();
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (service != null) {
            service.resume();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog field holds whichever dialog was created last (help or delete confirmation),
        // so that one is dismissed before the activity goes away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (service != null) {
            service.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK with an empty intent, whether the user leaves by the home
        // button or by back.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestId, int resultId, Intent data) {
        super.onActivityResult(requestId, resultId, data);

        // Only results from this screen's own add and modify launches are handled;
        // MacroEditActivity returns RESULT_OK from its finish.
        if (requestId == requestCode && resultId == RESULT_OK) {
            Bundle bundle = data.getExtras();

            int macroId = bundle.getInt("MACRO_ID");
            String macroName = bundle.getString("MACRO_NAME");
            String macroCode = bundle.getString("MACRO_CODE");
            int macroTime = bundle.getInt("MACRO_TIME", 60);

            // Skip update if invalid code
            if (macroCode == null || macroCode.equals("")) {
                // An empty code means the editor produced no filled slots, so nothing is stored,
                // and a new macro that was given no code is dropped.
                return;
            }

            // Ids at or past the count come from the add action and are appended; lower ids name
            // an existing macro to overwrite at the same index.
            if (macroId >= store.enabled.size()) {
                addMacro(macroName, macroTime, macroCode);
            } else {
                updateMacro(macroId, macroName, macroTime, macroCode);
            }
        }
    }

    // Macro item adapter view class
    private class MacroItemAdapter extends ArrayAdapter<MacroItem> {
        private LayoutInflater inflater;

        MacroItemAdapter(Context context, int textViewResourceId, List<MacroItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Binds one MacroItem to a row view and reuses the recycled view when one is passed in.
         */
        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            final MacroItem item = getItem(position);

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_macro, null);
            }

            // The row's LinearLayout gets its own click listener, which takes the tap away from
            // the list. This forwards it to performItemClick, which toggles the row's checked
            // state in multiple-choice mode and then runs the item click listener from
            // populateList.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListViewCompat) parent).performItemClick(v, position, v.getId());
                }
            };

            final ImageView icon = (ImageView) view.findViewById(R.id.list_view_item_icon);
            final TextView nameText = (TextView) view.findViewById(R.id.list_view_item_name);
            final TextView codeText = (TextView) view.findViewById(R.id.list_view_item_code);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_view_item);
            layout.setOnClickListener(onClickListener);

            // The icon marks an enabled macro; INVISIBLE keeps the icon's space, so the text sits
            // in the same place on every row.
            icon.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);
            nameText.setText(item.name);
            codeText.setText(item.code);

            // The background is reset to white first because a recycled view may still carry the
            // highlight of a row that was selected earlier.
            view.setBackgroundColor(Color.WHITE);
            if (item.selected) {
                view.setBackgroundColor(Color.rgb(0, 188, 212));
            }

            return view;
        }
    }

    // Macro item view class
    private class MacroItem {
        /**
         * name, code and enabled are copied from the store's lists at the same index; selected
         * mirrors the list's checked state and drives the row highlight.
         */
        String name;
        String code;
        boolean enabled = true;
        boolean selected = false;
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
     * Each call builds a fresh adapter from the store, so it is called again after a toggle or
     * delete; the new rows all start unselected.
     */
    private void populateList() {
        List<MacroItem> items = new ArrayList<>();
        // names, codes and enabled are read at the same index, so the store's lists must be the
        // same length; the size of names sets the row count.
        for (int i = 0; i < store.names.size(); i++) {
            MacroItem item = new MacroItem();
            item.name = store.names.get(i);
            item.code = store.codes.get(i);
            item.enabled = store.enabled.get(i);
            items.add(item);
        }

        listView = (ListViewCompat) findViewById(R.id.game_macro_list);
        if (listView != null) {
            final MacroItemAdapter adapter = new MacroItemAdapter(this, R.layout.list_item_macro, items);
            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(false);
            listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            listView.setItemsCanFocus(true);
            // Multiple choice makes each item click toggle that row's check, which the action mode
            // reads through getCheckedPositions.
            listView.setChoiceMode(ListViewCompat.CHOICE_MODE_MULTIPLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListViewCompat parentList = (ListViewCompat) parent;
                    MacroItem item = (MacroItem) parentList.getItemAtPosition(position);
                    MacroItemAdapter itemAdapter = (MacroItemAdapter) parentList.getAdapter();

                    // The first tap opens the action mode; later taps reuse it until
                    // onDestroyActionMode sets the field back to null.
                    if (actionMode == null) {
                        actionMode = startSupportActionMode(actionModeCallback);
                    }

                    // The click has already toggled the list's check, so selected is copied from
                    // it. Removing the item and reinserting it at the same position, then
                    // notifying, redraws the row with its new highlight.
                    ArrayList<Integer> checkedPosition = getCheckedPositions(listView);
                    itemAdapter.remove(item);
                    item.selected = checkedPosition.contains(position);
                    itemAdapter.insert(item, position);
                    itemAdapter.notifyDataSetChanged();

                    // The title is checked over total, e.g. "2/5" with two of five rows checked;
                    // invalidate reruns onPrepareActionMode so the single-macro actions show or
                    // hide.
                    int checkedCount = listView.getCheckedItemCount();
                    String selectionCount = checkedCount + "/" + listView.getCount();
                    actionMode.setTitle(selectionCount);
                    actionMode.invalidate();
                }
            });
        }
    }

    /**
     * Contextual menu for the checked rows; however it closes, onDestroyActionMode clears every
     * check and highlight.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_macro_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (listView != null) {
                int checkedCount = listView.getCheckedItemCount();
                MenuItem enableItem = menu.findItem(R.id.action_enable);
                MenuItem modifyItem = menu.findItem(R.id.action_modify);

                // Enable and modify act on one macro, so they are hidden when several rows are
                // checked; with none checked their last visibility is kept.
                if (checkedCount > 1) {
                    enableItem.setVisible(false);
                    modifyItem.setVisible(false);
                } else if (checkedCount == 1) {
                    enableItem.setVisible(true);
                    modifyItem.setVisible(true);
                }
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // The positions are captured before mode.finish below clears the list's choices, so
            // the delete dialog's listener still has them after the mode has closed.
            final ArrayList<Integer> selected = getCheckedPositions(listView);
            if (selected.size() != 0) {
                // Toggle and modify use the lowest checked position, since the keys come back in
                // ascending order; the menu only shows these two actions while exactly one row is
                // checked.
                int checkedId = selected.get(0);
                switch (menuItem.getItemId()) {
                    case R.id.action_enable:
                        // Flips the stored flag, then rebuilds the list so the row's icon matches
                        // it.
                        boolean status = store.enabled.get(checkedId);
                        store.setEnabled(checkedId, !status);
                        populateList();
                        break;
                    case R.id.action_modify:
                        Intent intent = new Intent(MacroActivity.this, MacroEditActivity.class);
                        // Passing the existing index makes onActivityResult update rather than
                        // append, and the current fields prefill the editor.
                        intent.putExtra("MACRO_ID", checkedId);
                        intent.putExtra("MACRO_NAME", store.names.get(checkedId));
                        intent.putExtra("MACRO_CODE", store.codes.get(checkedId));
                        intent.putExtra("MACRO_TIME", store.times.get(checkedId));
                        startActivityForResult(intent, requestCode);
                        break;
                    case R.id.action_delete:
                        // Show confirm dialog view
                        AlertDialog.Builder builder = new AlertDialog.Builder(MacroActivity.this);
                        builder.setTitle(R.string.dialog_delete_title);
                        builder.setMessage(R.string.delete_question);
                        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes from the highest position down, so removing one entry
                                // never moves the positions still waiting below it; with rows 1
                                // and 3 checked, 3 goes first and 1 still names the same macro.
                                for (int i = selected.size() - 1; i >= 0; i--) {
                                    // Remove from the store
                                    store.delete(selected.get(i));
                                }

                                // Update list view
                                populateList();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        dialog = builder.create();
                        dialog.show();
                        break;
                    default:
                        break;
                }
                // Once any row is checked, every action ends the mode, even while the delete
                // dialog is still open; with no row checked the mode stays open.
                mode.finish();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset so that the next row tap starts a new action mode.
            actionMode = null;
            // Unchecks every row, then clears each item's selected flag with the same
            // remove-and-insert refresh the click handler uses, so no highlight remains.
            listView.clearChoices();
            MacroItemAdapter itemAdapter = (MacroItemAdapter) listView.getAdapter();

            for (int i = 0; i < itemAdapter.getCount(); i++) {
                MacroItem item = itemAdapter.getItem(i);
                itemAdapter.remove(item);
                item.selected = false;
                itemAdapter.insert(item, i);
            }

            itemAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Collects the checked positions. The SparseBooleanArray can keep false entries for rows that
     * were checked and then unchecked, so only true values count. If the list reports no array,
     * the result is empty.
     */
    public ArrayList<Integer> getCheckedPositions(ListViewCompat listView) {
        SparseBooleanArray checkPosition = listView.getCheckedItemPositions();
        ArrayList<Integer> checkedPosition = new ArrayList<>();
        if (checkPosition != null) {
            int size = checkPosition.size();
            for(int i = 0; i < size; i++) {
                if (checkPosition.valueAt(i)) {
                    checkedPosition.add(checkPosition.keyAt(i));
                }
            }
        }

        return checkedPosition;
    }

    /**
     * The macro is stored first, and a row is added only if the store accepts it; onActivityResult
     * does not read the returned value.
     */
    private Boolean addMacro(String macroName, int macroTime, String macroCode) {
        if (!store.insert(macroName, macroTime, macroCode)) {
            return false;
        }

        // Update new added item to view
        MacroItemAdapter adapter = (MacroItemAdapter) listView.getAdapter();
        // The row is appended to the end of the current adapter instead of rebuilding the list,
        // and its icon starts hidden because enabled is false here.
        MacroItem newItem = new MacroItem();
        newItem.enabled = false;
        newItem.code = macroCode;
        newItem.name = macroName;
        adapter.add(newItem);
        adapter.notifyDataSetChanged();
        return true;
    }

    private Boolean updateMacro(int macroId, String macroName, int macroTime, String macroCode) {
        // The edit result carries no enabled flag, so the stored flag is read here and written
        // back unchanged.
        Boolean macroEnabled = store.enabled.get(macroId);
        if (!store.update(macroName, macroTime, macroCode, macroEnabled, macroId)) {
            return false;
        }

        // Update to view
        MacroItemAdapter adapter = (MacroItemAdapter) listView.getAdapter();
        // The old item is removed and the new one inserted at macroId, which keeps every other row
        // at its position.
        MacroItem oldItem = adapter.getItem(macroId);
        adapter.remove(oldItem);

        MacroItem newItem = new MacroItem();
        newItem.enabled = macroEnabled;
        newItem.code = macroCode;
        newItem.name = macroName;
        adapter.insert(newItem, macroId);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * The dialog is kept in the shared field so onDestroy can dismiss it.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info_title);
        builder.setMessage(R.string.help_macro_message);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
        dialog.show();
    }
}
