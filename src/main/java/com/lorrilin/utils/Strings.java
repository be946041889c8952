/*
 * True for null or for a zero-length string; a string of only spaces counts as not empty.
 */
package com.lorrilin.utils;

public class Strings {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
