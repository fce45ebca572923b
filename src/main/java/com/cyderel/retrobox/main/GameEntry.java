package com.cyderel.retrobox.main;

import java.util.Locale;

/**
 * One row of a game list: a game file, a folder, or a save-state slot.
 */
public class GameEntry {
    public String title;
    public String filePath;
    public String detail;
    public String coverPath;
    public boolean isFolder;
    public boolean selected;

    /**
     * The title without regard to case, so "alpha" and "Beta" sort as a reader expects.
     */
    public String getSortKey() {
        return title.toLowerCase(Locale.ROOT);
    }
}
