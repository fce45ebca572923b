package com.cyderel.retrobox.cheat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The cheats of one game, kept in a file of their own under the app's files: cheats/ followed by
 * the game file's name and ".cht". Each line holds one cheat as the enabled flag, the code and the
 * name, separated by tabs. names, codes and enabledStates are parallel: index i of each is one
 * cheat.
 */
public class CheatStore {

    public enum ChangeType {
        USER_ADD,
        USER_UPDATE
    }

    /**
     * One or more codes joined by "+", each an 8-digit hexadecimal address, a colon and a
     * 2-digit hexadecimal value, as ControllerConfig's format texts describe.
     */
    private static final Pattern CODE_FORMAT =
            Pattern.compile("[0-9A-Fa-f]{8}:[0-9A-Fa-f]{2}(\\+[0-9A-Fa-f]{8}:[0-9A-Fa-f]{2})*");

    public List<String> names = new ArrayList<String>();
    public List<String> codes = new ArrayList<String>();
    public List<Boolean> enabledStates = new ArrayList<Boolean>();

    private File file;

    public CheatStore(Context context, String romPath) {
        file = new File(new File(context.getFilesDir(), "cheats"), new File(romPath).getName() + ".cht");
    }

    /**
     * Reads the file into the lists; a missing file reads as no cheats. With clearFirst the lists
     * are emptied before reading, so the lists hold exactly what the file holds.
     */
    public void load(boolean clearFirst) {
        if (clearFirst) {
            names.clear();
            codes.clear();
            enabledStates.clear();
        }
        if (!file.exists()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    enabledStates.add(fields[0].equals("1"));
                    codes.add(fields[1]);
                    names.add(fields[2]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * USER_ADD inserts the cheat at index and USER_UPDATE replaces the one at index, then the file
     * is written. Returns false and leaves the lists as they were when the name or the code is
     * empty, when the code does not follow the format, or when the file can't be written.
     */
    public boolean saveCheat(String name, String code, boolean enabled, int index, ChangeType changeType) {
        if (name == null || name.isEmpty() || code == null || !CODE_FORMAT.matcher(code).matches()) {
            return false;
        }

        if (changeType == ChangeType.USER_ADD) {
            names.add(index, name);
            codes.add(index, code);
            enabledStates.add(index, enabled);
            if (!write()) {
                removeAt(index);
                return false;
            }
        } else {
            String oldName = names.set(index, name);
            String oldCode = codes.set(index, code);
            Boolean oldEnabled = enabledStates.set(index, enabled);
            if (!write()) {
                names.set(index, oldName);
                codes.set(index, oldCode);
                enabledStates.set(index, oldEnabled);
                return false;
            }
        }
        return true;
    }

    public boolean setEnabled(int index, boolean enabled) {
        enabledStates.set(index, enabled);
        return write();
    }

    public boolean removeCheat(int index) {
        removeAt(index);
        return write();
    }

    private void removeAt(int index) {
        names.remove(index);
        codes.remove(index);
        enabledStates.remove(index);
    }

    private boolean write() {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (int i = 0; i < names.size(); i++) {
                writer.write((enabledStates.get(i) ? "1" : "0") + "\t" + codes.get(i) + "\t" + names.get(i) + "\n");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
