package com.valdelix.baselibrary.model;

/**
 * How a frame becomes a photo: DEFAULT through JPEG, SYNC_4K through FrameSaver.
 */
public enum PhotographHandle {
    DEFAULT,
    SYNC_4K
}
