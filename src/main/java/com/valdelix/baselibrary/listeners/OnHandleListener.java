/*
 * Three no-argument callbacks for an implementer: onStart, onComplete and onFall.
 */
package com.valdelix.baselibrary.listeners;

public interface OnHandleListener {
    void onStart();

    void onComplete();

    void onFall();
}
