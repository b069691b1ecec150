/*
 * Quotes text for page script: wraps it in double quotes and escapes quote, backslash, newline,
 * carriage return and tab.
 */
package com.lansalix.main;

public class JavascriptUtil {

    /**
     * The text as a double-quoted JavaScript string literal.
     */
    public static String makeJsString(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                // Any other character, including other control characters, goes through unchanged.
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
