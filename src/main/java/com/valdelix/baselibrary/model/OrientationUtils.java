/*
 * Holds one preview orientation for the whole process in a mutable static field, starting as
 * landscape.
 */
package com.valdelix.baselibrary.model;

public class OrientationUtils {
    public enum ScreenOrientation {
        PORTRAIT,
        LANDSCAPE
    }

    /** The preview's current orientation. */
    public static ScreenOrientation ORIENTATION = ScreenOrientation.LANDSCAPE;
}
