/*
 * Two no-argument callbacks, onOpen and onClose, for VR mode turning on or off.
 */
package com.valdelix.baselibrary.listeners;

public interface OnSwitchVRModeListener {
    void onOpen();

    void onClose();
}
