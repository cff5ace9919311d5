package com.calvotra.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Whether the name holds a character that a file name can't hold.
     */
    public static boolean isInvalidName(String name) {
        return name.matches(".*[\\\\/:*?\"<>|\\x00-\\x1F].*");
    }
}
