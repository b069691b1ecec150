/*
 * Two no-argument callbacks, onStart and onEnd, bracketing a camera switch.
 */
package com.valdelix.baselibrary.listeners;

public interface OnSwitchCameraListener {
    void onStart();

    void onEnd();
}
