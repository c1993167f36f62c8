/*
 * Converts between int-coded enumerations and their values. valuesOf lists a table's modes 1..n
 * and ordinalOf turns a mode into a 0-based index. codeOf, decode and levelOf return their
 * argument unchanged, because stored codes and icon levels are the modes themselves.
 */
package util;

/**
 * Helpers for the app's int-coded enumerations (a mode is 1-based, 0 means none) and for
 * building strings.
 */
public final class IntUtils {

    /**
     * The modes of enumeration table: 1 password cache mode, 2 web kind, 3 web state, 4 hash
     * algorithm (MD5, SHA-1, SHA-256, SHA-512).
     */
    public static int[] valuesOf(int table) {
        int count;
        switch (table) {
            case 1: count = 3; break;
            case 2: count = 2; break;
            case 3: count = 3; break;
            case 4: count = 4; break;
            // An unknown table number fails at once instead of returning an empty array.
            default: throw new IllegalArgumentException("unknown enumeration " + table);
        }
        int[] modes = new int[count];
        // For table 4 this gives {1, 2, 3, 4}; starting at 1 keeps 0 free to mean none.
        for (int i = 0; i < count; i++) {
            modes[i] = i + 1;
        }
        return modes;
    }

    /** The drawable level of a cert entry's icon: the entry's type. */
    public static int levelOf(int type) {
        return type;
    }

    /** The position of a mode in its table (modes count from 1). */
    public static int ordinalOf(int mode) {
        // Mode 1 gives index 0, but 0 (none) gives -1, so callers must handle none before calling
        // this.
        return mode - 1;
    }

    /** The code stored in the database for a mode; the codes are the modes themselves. */
    public static int codeOf(int mode) {
        return mode;
    }

    /** The stored code of a password cache mode (see AliasFactory.cacheModeOf, its inverse). */
    public static int decode(int mode) {
        return codeOf(mode);
    }

    public static StringBuilder toBuilder(String first) {
        return new StringBuilder(first);
    }

    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
