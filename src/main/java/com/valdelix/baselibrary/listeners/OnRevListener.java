/*
 * Two no-argument callbacks, onStart and onEnd, marking a start and an end.
 */
package com.valdelix.baselibrary.listeners;

public interface OnRevListener {
    void onStart();

    void onEnd();
}
