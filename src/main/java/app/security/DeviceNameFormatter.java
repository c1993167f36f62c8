/*
 * One static helper; null and empty names both give an empty string.
 */
package app.security;

/**
 * Formats a device maker or model for display: the first letter upper case, the rest as given.
 */
public final class DeviceNameFormatter {
    public static String format(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        char first = name.charAt(0);
        // E.g. "pixel" gives "Pixel", while "Pixel" is returned as is.
        return Character.isUpperCase(first) ? name : Character.toUpperCase(first) + name.substring(1);
    }
}
