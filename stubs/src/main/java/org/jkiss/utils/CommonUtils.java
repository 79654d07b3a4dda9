// Stand-in for the host application's API (see README): string and value helpers.
package org.jkiss.utils;

public class CommonUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return isEmpty(toString(value)) ? defaultValue : value.toString();
    }

    public static boolean getBoolean(Object value) {
        return getBoolean(value, false);
    }

    public static boolean getBoolean(Object value, boolean defaultValue) {
        return isEmpty(toString(value)) ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
