package com.valdelix.baselibrary.render.filter.type;

/**
 * The preview's and the photos' effect: SOURCE draws the picture as it is.
 */
public enum FilterType {
    SOURCE,
    BULGE,
    EMBOSS,
    PIXELATE
}
