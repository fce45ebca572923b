/*
 * Builds a list of save-state slots for the game whose path comes in the "ROM_FILE_PATH" extra,
 * and shows it in a RecyclerView through SlotAdapter. For each slot it fills a GameEntry with a
 * localized label, the state file path and the thumbnail path. It gets both paths from GameStore
 * using the ROM's bare file name and the slot number. The toolbar's up arrow closes the screen.
 */
package com.cyderel.retrobox.savestate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.GameStore;
import com.cyderel.retrobox.main.GameEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the save-state slots of the game given in "ROM_FILE_PATH"; SlotAdapter returns the tapped
 * slot to the game screen.
 */
public class SlotActivity extends AppCompatActivity {
    /**
     * Slots are numbered 0 to 9, and GameScreenTest expects the adapter to hold exactly this many
     * rows.
     */
    private static final int SLOT_COUNT = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.save_states);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GameStore gameStore = new GameStore(this);
        // Only the file name is kept, so "/games/Quest.gba" becomes "Quest.gba", the key that
        // GameStore paths are built from. A missing extra makes the File constructor throw.
        String title = new File(getIntent().getStringExtra("ROM_FILE_PATH")).getName();
        List<GameEntry> slots = new ArrayList<>();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            GameEntry entry = new GameEntry();
            entry.title = getString(R.string.slot_label, slot);
            entry.detail = gameStore.getStatePath(title, slot);
            entry.coverPath = gameStore.getThumbnailPath(title, slot);
            slots.add(entry);
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.slot_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SlotAdapter(this, slots));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in onCreate. It finishes without setting a result, so the
        // caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
