package com.valdelix.baselibrary.widgets;

import android.view.MotionEvent;

/**
 * Receives every raw touch event of a rocker view.
 */
public interface RockerTouchListener {
    void onTouch(MotionEvent event);
}
