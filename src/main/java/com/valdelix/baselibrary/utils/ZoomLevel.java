package com.valdelix.baselibrary.utils;

/**
 * CENTER_INVARIANT zooms about the fixed centre and scales the translation too; CENTER_VARIABLE
 * zooms about the translated point.
 */
public enum ZoomLevel {
    CENTER_INVARIANT,
    CENTER_VARIABLE
}
