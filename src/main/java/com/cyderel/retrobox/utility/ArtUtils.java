/*
 * Decodes an image file into a Bitmap. It also sorts a file name into archive, compressed,
 * disk-image or patch kinds by checking its extension against four fixed lists.
 */
package com.cyderel.retrobox.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Loads cover images and tells kinds of game file apart by the file name's extension.
 */
public class ArtUtils {
    private static final List<String> ARCHIVES = Arrays.asList("zip", "7z", "rar", "tar");
    private static final List<String> COMPRESSED = Arrays.asList("gz", "bz2", "xz", "lzma");
    private static final List<String> DISK_IMAGES = Arrays.asList("iso", "cue", "bin", "img", "chd");
    private static final List<String> PATCHES = Arrays.asList("ips", "bps", "ups");

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean isArchiveFile(String name) {
        return ARCHIVES.contains(extension(name));
    }

    public static boolean isCompressedFile(String name) {
        return COMPRESSED.contains(extension(name));
    }

    public static boolean isDiskImage(String name) {
        return DISK_IMAGES.contains(extension(name));
    }

    public static boolean isPatchFile(String name) {
        return PATCHES.contains(extension(name));
    }

    /**
     * When the name has no dot, lastIndexOf gives -1 and the whole name is tested, so "README" is
     * checked as "readme". Folding case with Locale.ROOT turns "Game.ZIP" into "zip" whatever the
     * device language is.
     */
    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
