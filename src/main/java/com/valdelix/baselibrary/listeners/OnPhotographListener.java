/*
 * A one-method callback, onSuccess, taking no arguments and returning nothing.
 */
package com.valdelix.baselibrary.listeners;

public interface OnPhotographListener {
    void onSuccess();
}
