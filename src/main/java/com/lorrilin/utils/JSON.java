package com.lorrilin.utils;

public class JSON {
    /**
     * Unwraps JSON that a server sent as a JSON string: the surrounding quotes are dropped and the
     * escaped quotes inside become plain ones. Any other text is returned unchanged.
     */
    public static String FixJson(String json) {
        if (json.length() > 1 && json.startsWith("\"") && json.endsWith("\"")) {
            return json.substring(1, json.length() - 1).replace("\\\"", "\"");
        }
        return json;
    }
}
