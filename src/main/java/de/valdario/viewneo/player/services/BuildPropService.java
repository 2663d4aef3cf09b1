/*
 * Keeps an in-memory copy of /system/build.prop, read once when the singleton is first created:
 * comment lines in a list and key=value pairs in a map sorted by key. getString and setString work
 * only on that map; save rewrites the file through root shell commands, writing all comments first
 * and then the properties in key order to a temp file that is copied over the original. The
 * original order of lines is not kept.
 */
package de.valdario.viewneo.player.services;

import de.valdario.viewneo.player.services.shell.commands.SystemCommands;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

class BuildPropService {
    private static final String TAG = BuildPropService.class.getSimpleName();

    static final String ROTATION_KEY = "ro.sf.hwrotation";

    private static BuildPropService sInstance;

    /**
     * A TreeMap, so loadAsString and save emit properties in key order.
     */
    private final TreeMap<String, String> mProperties;

    /**
     * Comment lines of build.prop, written back ahead of the properties on save.
     */
    private final ArrayList<String> mComments;


    private BuildPropService() {
        mProperties = new TreeMap<>();
        mComments = new ArrayList<>();

        // Loading here means the first getInstance call reads the file.
        load();
    }

    public static BuildPropService getInstance() {
        if (sInstance == null) {
            sInstance = new BuildPropService();
        }

        return sInstance;
    }

    public static void setInstance(BuildPropService instance) {
        sInstance = instance;
    }

    private void load() {
        String path = "/system/build.prop";
        ArrayList<String> fileContents = FileSystemService.readLines(path);
        // If the file cannot be read, both collections stay empty.
        if (fileContents != null) {
            for (String line : fileContents) {
                // Lines starting with '#' are comments; they are kept aside and written back on save.
                if (line.trim().startsWith("#")) {
                    mComments.add(line);
                } else {
                    // The limit of 2 keeps later '=' signs in the value, e.g. "a=b=c" stores "b=c"
                    // under "a"; keys and values are not trimmed.
                    String[] keyValuePair = line.split("=", 2);
                    // Lines with no '=' do not yield two parts and are dropped.
                    if (keyValuePair.length == 2) {
                        mProperties.put(keyValuePair[0], keyValuePair[1]);
                    }
                }
            }
        }
    }

    /**
     * Lists only properties, not comments, one per line in key order.
     */
    public String loadAsString() {
        String result = "";

        for (Map.Entry<String, String> itr : mProperties.entrySet()) {
            result += itr.getKey() + "=" + itr.getValue() + "\n";
        }

        return result;
    }

    public void save() {
        // Nothing is written when no properties are held, e.g. after a failed read.
        if (mProperties != null && mProperties.size() > 0) {
            SystemCommands.remountSystemForReadWrite();

            ArrayList<String> commands = new ArrayList<>();
            // The temp file is removed first because every later line appends to it with >>.
            commands.add("rm -f /system/build.prop.tmp");

            for (String comment : mComments) {
                commands.add("echo " + shellQuote(comment) + " >> /system/build.prop.tmp");
            }

            for (Map.Entry<String, String> itr : mProperties.entrySet()) {
                commands.add("echo " + shellQuote(itr.getKey() + "=" + itr.getValue()) + " >> /system/build.prop.tmp");
            }

            commands.add("cp -f /system/build.prop.tmp /system/build.prop");
            commands.add("chmod 0644 /system/build.prop");

            String[] commandArray = new String[commands.size()];
            commandArray = commands.toArray(commandArray);

            ShellService.executeAsRoot(commandArray);
        }
    }

    // Single-quotes a value so the shell takes it literally
    private static String shellQuote(String value) {
        // For example it's becomes 'it'\''s': close the quote, add an escaped quote, reopen.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public String getString(String key) {
        return (mProperties != null ? mProperties.get(key) : null);
    }

    /**
     * Changes stay in memory until save is called.
     */
    void setString(String key, String value) {
        if (mProperties != null) {
            mProperties.put(key, value);
        }
    }
}
