/*
 * Maps a FilterType to a new filter instance; GlRenderer calls it when its surface is created and
 * whenever the filter changes.
 */
package com.valdelix.baselibrary.render.draw;

import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.filter.effect.BulgeFilter;
import com.valdelix.baselibrary.filter.effect.EmbossFilter;
import com.valdelix.baselibrary.filter.effect.PixelateFilter;
import com.valdelix.baselibrary.render.filter.type.FilterType;

public class FilterFactory {

    /** Needs a current GL context: the filter compiles its program. */
    public static GlFilter createFilter(FilterType filterType) {
        switch (filterType) {
            case BULGE:
                return new BulgeFilter();
            case EMBOSS:
                return new EmbossFilter();
            case PIXELATE:
                return new PixelateFilter();
            // SOURCE, and any constant without its own case, gets the plain GlFilter.
            default:
                return new GlFilter();
        }
    }
}
