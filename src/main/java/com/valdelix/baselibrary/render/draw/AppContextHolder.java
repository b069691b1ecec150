package com.valdelix.baselibrary.render.draw;

import android.content.Context;

/**
 * The screen that draws video, for the filters' screen-size layout.
 */
public class AppContextHolder {
    public static Context context;
}
