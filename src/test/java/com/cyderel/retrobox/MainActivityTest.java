/*
 * Robolectric tests that put game files in a games folder under the app's external files
 * directory, and box art or save-state images under its internal files directory, then start
 * MainActivity and check the RecyclerView it shows. Helpers create those files, lay the list out
 * at a fixed size so its rows exist, and read each row's title and the source of the bitmap its
 * cover was decoded from. After starting or tapping, tests idle the main looper through Screens so
 * posted work finishes before asserting. The last test drives GameListAdapter directly, with no
 * activity.
 */
package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyderel.retrobox.main.GameEntry;
import com.cyderel.retrobox.main.GameListAdapter;
import com.marvelSuperHeroes.capcomFighters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not created here; game() and the tests create it with mkdirs before writing into it.
     */
    private final File games = new File(app.getExternalFilesDir(null), "games");

    private File game(String name) throws Exception {
        // mkdirs is a no-op once the folder exists, so repeated calls are fine; the file stays
        // empty because these tests depend only on its name.
        games.mkdirs();
        File file = new File(games, name);
        file.createNewFile();
        return file;
    }

    private static void image(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4x4 PNG lets the cover loader decode something; Robolectric records the
            // source file in the bitmap's description, which cover() reads back.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static RecyclerView list(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.game_list);
        // Without measure and layout the RecyclerView attaches no children, and
        // findViewHolderForAdapterPosition returns null. Tests call this again after every click
        // so that rows for changed adapter contents are laid out too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        TextView title = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textview_title);
        return title.getText().toString();
    }

    /** The resource or file the row's cover was decoded from. */
    private static String cover(RecyclerView list, int position) {
        ImageView image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.game_cover_image_view);
        // The cast assumes each cover is set as a BitmapDrawable; the shadow's description ends
        // with the drawable resource name or contains the decoded file's path.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
    }

    private static MainActivity start() {
        // setup runs the activity through create, start, resume and visible; the idle then lets
        // work it posted finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        return activity;
    }

    @Test
    public void listsTheGamesFolderSortedWithPlaceholders() throws Exception {
        game("beta.zip");
        game("Alpha.gba");
        new File(games, "Cheats").mkdirs();
        // started as the manifest declares the launcher
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Screens.idle();
        RecyclerView list = list(activity);
        // Three rows: two files plus the Cheats folder. The folder comes last even though its name
        // falls between the two files' names.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Alpha.gba", title(list, 0));
        assertEquals("beta.zip", title(list, 1));
        // The section name is the title's first letter with its case kept, so "beta.zip" gives
        // "b".
        assertEquals("b", ((GameListAdapter) list.getAdapter()).getSectionName(1));
        assertTrue(cover(list, 0).endsWith("drawable/placeholder_game"));
        assertTrue(cover(list, 1).endsWith("drawable/placeholder_archive"));
        assertTrue(cover(list, 2).endsWith("drawable/placeholder_folder"));
    }

    @Test
    public void showsBoxArtInTheChosenLayout() throws Exception {
        game("Alpha.gba");
        image(new File(app.getFilesDir(), "boxart/Alpha.gba.png"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("settings_display_show_box_art", true)
                .putString("key_settings_display_view_type", "grid_large").apply();
        RecyclerView list = list(start());
        // With grid_large the grid has two columns and titles are 18 pixels.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview_title);
        assertEquals(18f, title.getTextSize(), 0.01f);
        assertTrue(cover(list, 0).contains("boxart/Alpha.gba.png"));
    }

    @Test
    public void opensFoldersAndGames() throws Exception {
        new File(games, "Saga").mkdirs();
        File inner = new File(games, "Saga/Part 2.gba");
        inner.createNewFile();
        MainActivity activity = start();
        RecyclerView list = list(activity);
        // Clicking a folder row shows that folder's contents in the same list, which then holds
        // only Part 2.gba.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Part 2.gba", title(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records started intents instead of launching them, so the game row's click
        // can be checked here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(inner.getPath(), started.getStringExtra("ROM_FILE_PATH"));
    }

    /** Opens the card's menu and picks an item: 0 update art, 1 delete. */
    private static void pickFromCardMenu(RecyclerView list, int position, int item) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.game_cover_menu_button).performClick();
        Screens.idle();
        // The card menu is the latest popup window, and its content view is the ListView whose
        // rows are the menu items.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Screens.tap(menu, item);
    }

    @Test
    public void cardMenuUpdatesArtAndDeletes() throws Exception {
        File alpha = game("Alpha.gba");
        game("Beta.gba");
        image(new File(app.getFilesDir(), "states/Alpha.gba.state0.png"));
        MainActivity activity = start();
        RecyclerView list = list(activity);

        // Item 0 takes the cover from the game's slot 0 state screenshot in filesDir/states.
        pickFromCardMenu(list, 0, 0);
        list = list(activity);
        assertTrue(cover(list, 0).contains("states/Alpha.gba.state0.png"));

        // the list hears of the one removed row once
        final int[] removed = {0};
        // Registered only after the art update, so it counts only the deletion; the one-element
        // array lets the anonymous class add to the count.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        pickFromCardMenu(list, 0, 1);
        list = list(activity);
        // removed sums itemCount over every removal event, so 1 means a single row was removed in
        // total.
        assertEquals(1, removed[0]);
        assertFalse(alpha.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Beta.gba", title(list, 0));
    }

    @Test
    public void selectedEntriesSortFirstAndSectionNamesStayInRange() throws Exception {
        GameEntry plain = entry("alpha");
        GameEntry selected = entry("Zeta");
        selected.selected = true;
        // Zeta alone gets a real file in the games folder; the other entries' paths are just their
        // titles.
        selected.filePath = game("Zeta").getPath();
        GameEntry alsoSelected = entry("Beta");
        alsoSelected.selected = true;
        GameEntry empty = entry("");
        GameListAdapter adapter = new GameListAdapter(app, java.util.Arrays.asList(plain, alsoSelected, selected, empty));
        // selected entries keep their name order among themselves, and one can be removed
        assertEquals("B", adapter.getSectionName(0));
        assertEquals("Z", adapter.getSectionName(1));
        assertEquals("", adapter.getSectionName(2));
        assertEquals("a", adapter.getSectionName(3));
        assertEquals("", adapter.getSectionName(4));
        adapter.removeItem(1);
        // Removing Zeta shifts the empty-titled entry up to position 1.
        assertEquals("", adapter.getSectionName(1));
    }

    private static GameEntry entry(String title) {
        GameEntry entry = new GameEntry();
        entry.title = title;
        entry.filePath = title;
        return entry;
    }
}
