package com.valdelix.baselibrary.model;

/**
 * Where a photo or video is kept: on the phone, on the device's card, or both.
 */
public enum MediaSave {
    LOCAL,
    REMOTE,
    LOCAL_REMOTE
}
