/*
 * Shows a game library in a RecyclerView, kept in order by a SortedList whose callback forwards
 * each insert, removal, move and change to this adapter's notify methods. The constructor fills
 * the list, decodes four shared placeholder bitmaps and reads two display preferences. Those
 * preferences decide the row layout, the title size and whether GameStore box art replaces the
 * per-entry cover. Each bound row picks one bitmap by a fixed precedence and sends taps to the
 * hosting MainActivity. updateArt and removeItem change an entry by position and then notify the
 * rows, and the fast-scroll bar labels sections with each title's first character.
 */
package com.cyderel.retrobox.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.GameStore;
import com.cyderel.retrobox.MainActivity;
import com.cyderel.retrobox.utility.ArtUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Ordered by SortCallback.compareByName; adds and removes made through this list notify the
     * adapter by themselves through SortCallback.
     */
    private SortedList<GameEntry> games;
    private LayoutInflater inflater;
    private Context context;
    private GameStore gameStore;
    /**
     * The placeholder bitmaps are decoded once in the constructor and shared by every row, so
     * binding never decodes a resource image.
     */
    private Bitmap placeholderOther;
    private Bitmap placeholderMedia;
    private Bitmap folderBitmap;
    private Bitmap selectedBitmap;
    /**
     * Set only by loadPreferences, which runs in the constructor and again in updateArt, so a
     * changed setting is seen only after one of those runs.
     */
    private boolean showBoxArt;
    private String viewType;

    public GameListAdapter(Context context, List<GameEntry> mGameList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        gameStore = new GameStore(this.context);
        games = new SortedList<>(GameEntry.class, new GameListAdapter.SortCallback(this));
        games.addAll(mGameList);
        // Place holder images
        placeholderOther = BitmapFactory
                .decodeResource(
                        this.context
                                .getResources(),
                        R.drawable.placeholder_archive);
        placeholderMedia = BitmapFactory
                .decodeResource(
                        this.context
                                .getResources(),
                        R.drawable.placeholder_game);
        folderBitmap = BitmapFactory
                .decodeResource(
                        this.context
                                .getResources(),
                        R.drawable.placeholder_folder);
        selectedBitmap = BitmapFactory
                .decodeResource(
                        this.context
                                .getResources(),
                        R.drawable.placeholder_selected);

        // Load preferences
        loadPreferences();
    }

    @Override
    public String getSectionName(int pos) {
        // Returns the first character of the title at pos, so "Metroid" gives "M"; an out-of-range
        // position or an empty title gives the empty string.
        String text = "";
        if (games != null && games.size() > pos) {
            GameEntry game = games.get(pos);
            String name = game.title;

            if (name.length() < 1) {
                return text;
            }

            text = name.substring(0, 1);
        }
        return text;
    }

    @Override
    public int getItemCount() {
        return games.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the row at
        // the same position; onCreateViewHolder ignores this value and picks the layout from the
        // viewType field.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // "simple_list", which is also the preference default, uses the list row layout; every
        // other value uses the card layout.
        if (this.viewType.equals("simple_list")) {
            v = inflater.inflate(R.layout.list_item_game, parent, false);
        } else {
            v = inflater.inflate(R.layout.card_game, parent, false);
        }

        return new GameListAdapter.ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        ItemHolder itemHolder = (ItemHolder) holder;
        // The entry is read at the holder's current adapter position, and that value is also
        // captured for the two click listeners below.
        final int boundPosition = holder.getAdapterPosition();
        GameEntry game = games.get(boundPosition);
        String title = game.title;
        itemHolder.title.setText(title);
        String box_art = gameStore
                .getBoxArtPath(
                        title);

        Bitmap coverBitmap;

        // Cover precedence: box art when it is enabled and GameStore has a path, then the selected
        // marker, then the folder image, then the entry's own coverPath, and with no coverPath a
        // placeholder chosen by file type.
        if (showBoxArt && box_art != null) {
            coverBitmap = ArtUtils.loadBitmap(box_art);
        } else {
            if (game.selected) {
                coverBitmap = selectedBitmap;
            } else {
                if (game.isFolder) {
                    coverBitmap = folderBitmap;
                } else {
                    if (game.coverPath == null) {
                        // Archive, compressed, disk image and patch files get the archive
                        // placeholder; any other title gets the game placeholder.
                        if (ArtUtils
                                .isArchiveFile(title) || ArtUtils.isCompressedFile(title) || ArtUtils
                                .isDiskImage(title) || ArtUtils
                                .isPatchFile(title)) {
                            coverBitmap = placeholderOther;
                        } else {
                            coverBitmap = placeholderMedia;
                        }

                    } else {
                        coverBitmap = ArtUtils
                                .loadBitmap(
                                        game.coverPath);
                    }
                }
            }
        }
        // Set image to cover

        ImageView imageView = (ImageView) itemHolder.card.findViewById(R.id.game_cover_image_view);
        imageView.setImageBitmap(coverBitmap);

        // Both listeners look up the entry by the holder's position at click time and do nothing
        // when it is negative, which RecyclerView reports for a holder no longer tied to a row;
        // the second argument they pass is the position captured at bind time.
        View.OnClickListener onMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (games != null && adapterPosition >= 0) {
                        ((MainActivity) context)
                                .showGameMenu(v, games.get(adapterPosition), boundPosition);
                    }
                }
            }
        };

        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (games != null && adapterPosition >= 0) {
                        ((MainActivity) context).onGameClick(games.get(adapterPosition),
                                boundPosition);
                    }
                }
            }
        };

        itemHolder.card.setOnClickListener(onItemClickListener);
        itemHolder.card.findViewById(R.id.game_cover_menu_button)
                .setOnClickListener(onMenuClickListener);

        // In card layouts the title also opens the game menu, and its text size follows the grid
        // variant: 12 for grid, 7 for grid_small and 18 for grid_large; any other value keeps the
        // size set in the layout.
        if (!this.viewType.equals("simple_list")) {
            itemHolder.card.findViewById(R.id.textview_title)
                    .setOnClickListener(onMenuClickListener);

            TextView mGameListTitle = (TextView) itemHolder.card.findViewById(R.id.textview_title);
            if (this.viewType.equals("grid")) {
                mGameListTitle.setTextSize(12F);
            } else if (this.viewType.equals("grid_small")) {
                mGameListTitle.setTextSize(7F);
            } else if (this.viewType.equals("grid_large")) {
                mGameListTitle.setTextSize(18F);
            }
        }


    }

    /**
     * Reloads the preferences first, so the choice between the box art path and thumbnail index 0
     * follows the current setting; a null path leaves coverPath unchanged and skips the refresh.
     */
    public void updateArt(int pos) {
        if (games != null && games.size() > pos) {
            GameEntry game = games.get(pos);
            String title = game.title;
            String thumbnail;

            /** Reload Preferences */
            loadPreferences();

            if (showBoxArt) {
                thumbnail = gameStore.getBoxArtPath(game.title);
            } else {
                thumbnail = gameStore.getThumbnailPath(title, 0);
            }

            if (thumbnail != null) {
                game.coverPath = thumbnail;
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Deletes the file at the entry's filePath, logs any IOException, and removes the entry from
     * the list even when the delete failed.
     */
    public void removeItem(int pos) {
        if (games != null && games.size() > pos) {
            GameEntry game = games.get(pos);
            String path = game.filePath;

            try {
                /* Delete the game file */
                gameStore
                        .deleteFile(
                                new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The sorted list's callback notifies the removal itself.
            games.remove(game);

            // The removal notice itself comes from SortCallback.onRemoved; this extra refresh
            // rebinds the rows from pos onward, so their click listeners capture their new
            // positions.
            notifyItemRangeChanged(pos, getItemCount());
        }
    }

    /**
     * Loads the display preferences.
     */
    private void loadPreferences() {
        // Absent keys fall back to defaults: box art off and the simple list layout.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        showBoxArt = prefs.getBoolean("settings_display_show_box_art", false);
        viewType = prefs.getString("key_settings_display_view_type", "simple_list");
    }

    /**
     * Forwards SortedList events to the adapter one for one and defines the ordering and identity
     * rules for the entries.
     */
    private static class SortCallback extends SortedList.Callback<GameEntry> {
        private RecyclerView.Adapter adapter;

        SortCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int compare(GameEntry a, GameEntry b) {
            return compareByName(a, b);
        }

        @Override
        public void onInserted(int position, int count) {
            this.adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            this.adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            this.adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            this.adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(GameEntry oldItem, GameEntry newItem) {
            // Always false, so SortedList treats an entry that matches an existing item as changed
            // and dispatches onChanged, which rebinds its row.
            return contentsMatch(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(GameEntry item1, GameEntry item2) {
            // Two entries with equal titles count as the same item whenever SortedList checks
            // identity.
            return sameName(item1, item2);
        }

        /**
         * An entry marked selected sorts ahead of any unselected entry; entries alike in that are
         * ordered by getSortKey.
         */
        public int compareByName(
                GameEntry a,
                GameEntry b) {
            // For example, a selected entry titled "Zelda" sorts before an unselected "Alpha"; two
            // unselected entries fall back to comparing getSortKey.
            if (a.selected && !b.selected) {
                return -1;
            }
            if (b.selected && !a.selected) {
                return 1;
            }
            return a.getSortKey()
                    .compareTo(b.getSortKey());
        }

        public boolean sameName(GameEntry a, GameEntry b) {
            return a.title.equals(b.title);
        }

        public boolean contentsMatch(GameEntry a, GameEntry b) {
            return false;
        }
    }

    /**
     * Looks up the title and card views once, when the holder is created.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView card;

        public ItemHolder(View itemView) {
            super(itemView);
            this.title = ((TextView) itemView.findViewById(R.id.textview_title));
            this.card = ((CardView) itemView.findViewById(R.id.card_view));
        }
    }
}
