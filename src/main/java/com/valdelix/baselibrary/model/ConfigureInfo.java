package com.valdelix.baselibrary.model;

/**
 * Library switches that the app sets at start.
 */
public class ConfigureInfo {
    /** Fetch the device's original picture for a photo. */
    public static boolean ORIGINAL_IMAGE = true;
    /** Run the current filter over the fetched original. */
    public static boolean ORIGINAL_FILTER = false;
    /** Allow a requested size on the sub camera. */
    public static boolean SUB_CAMERA_SCALE = false;
    /** Watch the command socket with a 10 s heartbeat. */
    public static boolean checkTcp = false;
    /** End the app once none of its screens has been visible for EXIT_DELAYED ms. */
    public static boolean AUTO_EXIT = false;
    public static int EXIT_DELAYED = 10 * 60 * 1000;
}
