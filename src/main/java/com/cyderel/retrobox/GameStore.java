package com.cyderel.retrobox;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Where a game's pictures and save states are kept, under the app's files: box art in
 * boxart/"title".png, and the state of slot n in states/"title".state"n", with its screenshot
 * beside it as states/"title".state"n".png.
 */
public class GameStore {
    private File filesDir;

    public GameStore(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * The game's box-art image, or null when there is none.
     */
    public String getBoxArtPath(String title) {
        return existing(new File(new File(filesDir, "boxart"), title + ".png"));
    }

    public String getStatePath(String title, int slot) {
        return new File(new File(filesDir, "states"), title + ".state" + slot).getPath();
    }

    /**
     * The screenshot saved with that slot's state, or null when there is none.
     */
    public String getThumbnailPath(String title, int slot) {
        return existing(new File(getStatePath(title, slot) + ".png"));
    }

    public void deleteFile(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    private String existing(File file) {
        return file.exists() ? file.getPath() : null;
    }
}
