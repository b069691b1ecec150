package com.valdelix.baselibrary.filter.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.valdelix.baselibrary.filter.base.GlFilter;

/**
 * Uploads its bitmap into the input texture each time it draws.
 */
public class BitmapFilter extends GlFilter {
    private Bitmap bitmap;

    /** Kept, not copied, and read on the next draw. */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
    }

    @Override
    public void onDrawStart() {
        if (bitmap != null && !bitmap.isRecycled()) {
            GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        }
    }
}
