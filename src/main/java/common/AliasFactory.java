/*
 * Two static lookups that keep no state.
 */
package common;

import util.IntUtils;

/**
 * Maps stored codes to modes and ids to key store aliases.
 */
public final class AliasFactory {

    /**
     * The password cache mode of a stored pwdcached code: 1 never kept, 2 kept encrypted in the
     * database (plainPwd), 3 kept in memory until the app closes; 0 for an unknown code.
     */
    public static int cacheModeOf(int code) {
        // Returns the first mode whose code matches, so if two modes share a code, the earlier one
        // wins.
        for (int mode : IntUtils.valuesOf(1)) {
            if (IntUtils.codeOf(mode) == code) {
                return mode;
            }
        }
        return 0;
    }

    /** The key store alias of an id, e.g. (5, "TWCA_BIOIEM_") gives "TWCA_BIOIEM_5". */
    public static String aliasFor(long id, String prefix) {
        // No separator is added, so the prefix carries its own. A negative id gives a minus sign,
        // as in "TWCA_BIOIEM_-5".
        return prefix + id;
    }
}
