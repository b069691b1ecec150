/*
 * Hands out one cached wrapper per SharedPreferences file name, opened in private mode. The typed
 * getters return fixed defaults, and every write goes through apply(). getInstance maps a null,
 * empty or whitespace-only name to "spUtils". Only the first call for a given name uses its
 * Context to open the file.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SharedPrefHelper {

    /**
     * Static cache keyed by the normalised name; no method shown here removes entries.
     */
    private static Map<String, SharedPrefHelper> instances = new HashMap<>();

    private SharedPreferences prefs;

    public static SharedPrefHelper getInstance(Context context) {
        return getInstance("", context);
    }

    /**
     * Example: getInstance("  ", ctx) and getInstance(null, ctx) both return the same helper for
     * "spUtils".
     */
    public static SharedPrefHelper getInstance(String spName, Context context) {
        if (isBlank(spName)) {
            spName = "spUtils";
        }
        SharedPrefHelper sp = instances.get(spName);
        if (sp == null) {
            sp = new SharedPrefHelper(spName, context);
            instances.put(spName, sp);
        }
        return sp;
    }

    private SharedPrefHelper(String spName, Context context) {
        prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    // string
    public void putString2(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get on this helper already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    // int
    public void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        // A stored -1 reads the same as a missing key; contains() tells the two apart, and the
        // same holds for the other single-argument getters and their defaults.
        return getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    // long
    public void putLong2(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return getLong(key, -1);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }


    // float
    public void putFloat2(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key) {
        return getFloat(key, -1f);
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }


    // boolean
    public void putBoolean2(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }


    // Set<String>
    public void putStringSet2(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
    }

    public Set<String> getStringSet(String key) {
        // The default returned for a missing key is an immutable empty set.
        return getStringSet(key, Collections.<String>emptySet());
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    /*** get all values  */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /*** remove key's value  */
    public void remove2(String key) {
        prefs.edit().remove(key).apply();
    }

    /*** clear kv */
    public void clear2() {
        // Clears every key in this one preferences file; other cached helpers are not touched.
        prefs.edit().clear().apply();
    }

    /**
     * True for null, empty or all-whitespace strings, judged by Character.isWhitespace on each
     * char.
     */
    private static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
