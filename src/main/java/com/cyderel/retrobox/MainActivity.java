package com.cyderel.retrobox;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.main.GameEntry;
import com.cyderel.retrobox.main.GameListAdapter;
import com.cyderel.retrobox.preference.SettingsActivity;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the files and folders of the games folder, "games" under the app's external
 * files, which is made when missing.
 */
public class MainActivity extends AppCompatActivity {
    private static final int MENU_UPDATE_ART_ID = 0;
    private static final int MENU_DELETE_ID = 1;

    private FastScrollRecyclerView gameList;
    private GameListAdapter adapter;
    private File currentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        gameList = (FastScrollRecyclerView) findViewById(R.id.game_list);
        currentFolder = new File(getExternalFilesDir(null), "games");
        currentFolder.mkdirs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listed on every return, so files and display settings changed meanwhile are shown.
        listFolder(currentFolder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A folder lists that folder; a game opens the game screen for it.
     */
    public void onGameClick(GameEntry entry, int position) {
        if (entry.isFolder) {
            listFolder(new File(entry.filePath));
        } else {
            Intent intent = new Intent(this, SecondActivity.class);
            intent.putExtra("ROM_FILE_PATH", entry.filePath);
            startActivity(intent);
        }
    }

    public void showGameMenu(View view, GameEntry entry, final int position) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(0, MENU_UPDATE_ART_ID, 0, R.string.update_art);
        popup.getMenu().add(0, MENU_DELETE_ID, 0, R.string.dialog_delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_UPDATE_ART_ID) {
                    adapter.updateArt(position);
                } else {
                    adapter.removeItem(position);
                }
                return true;
            }
        });
        popup.show();
    }

    private void listFolder(File folder) {
        currentFolder = folder;
        List<GameEntry> entries = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                GameEntry entry = new GameEntry();
                entry.title = file.getName();
                entry.filePath = file.getPath();
                entry.isFolder = file.isDirectory();
                entries.add(entry);
            }
        }

        // The list shows one column, or a grid whose column count follows its item size.
        String viewType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_settings_display_view_type", "simple_list");
        if (viewType.equals("simple_list")) {
            gameList.setLayoutManager(new LinearLayoutManager(this));
        } else {
            int columns = viewType.equals("grid_small") ? 4 : viewType.equals("grid_large") ? 2 : 3;
            gameList.setLayoutManager(new GridLayoutManager(this, columns));
        }
        adapter = new GameListAdapter(this, entries);
        gameList.setAdapter(adapter);
    }
}
