/*
 * Keeps a web's allowed levels as a list of ints parsed from comma-separated text, and writes them
 * back in the same form. A blank text gives null rather than an empty level. Text with no number
 * in it gives an empty level that allows nothing.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * 網站/應用要求的憑證等級，資料庫中以逗號分隔的等級數字存放（如 "1,2"）。
 */
public final class CertLevel {
    public final List<Integer> levels = new ArrayList<Integer>();

    /** Returns null for a null or blank text; parts that are no number are skipped. */
    public static CertLevel parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        CertLevel level = new CertLevel();
        // " 1, x,3" gives [1, 3], and toString writes it back as "1,3". Duplicates are kept in
        // their order.
        for (String part : text.split(",")) {
            try {
                level.levels.add(Integer.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // not a level
            }
        }
        return level;
    }

    public final boolean allows(int level) {
        // The int is boxed to an Integer, so contains compares by value.
        return levels.contains(level);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(levels.get(i));
        }
        return sb.toString();
    }
}
