/*
 * Feeds decoded bitmaps into the base renderer's input stage. onCreateInput makes a BitmapFilter
 * and a texture for the filter's target; setBitmap loads a frame and sizes the filter's
 * framebuffer to it; drawInput renders that frame into the texture. Until the first setBitmap
 * after creation, drawInput returns -1 instead of a texture.
 */
package com.valdelix.baselibrary.render.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.render.BitmapFilter;
import com.valdelix.baselibrary.photo.capture.BufferUtils;

/**
 * Draws decoded bitmap frames through BitmapFilter.
 */
public class GlRenderer2 extends GlRenderer {
    private BitmapFilter bitmapFilter;
    private int texture;
    private boolean hasFrame;

    @Override
    protected void onCreateInput() {
        bitmapFilter = new BitmapFilter();
        texture = BufferUtils.createTexture(bitmapFilter.getTextureTarget());
        // A rebuilt filter holds no frame, so drawing waits for the next setBitmap.
        hasFrame = false;
    }

    @Override
    public void setBitmap(Bitmap bitmap, int width, int height) {
        // Queued events can run before the surface exists; such a frame is dropped.
        if (bitmapFilter == null) {
            return;
        }
        bitmapFilter.setBitmap(bitmap, width, height);
        bitmapFilter.onOutputSizeChanged(width, height);
        bitmapFilter.initFramebuffer(width, height);
        // The image size is the surface's, not the bitmap's; surfaceWidth and surfaceHeight are
        // inherited from the base class.
        bitmapFilter.setImageSize(surfaceWidth, surfaceHeight);
        hasFrame = true;
    }

    @Override
    protected int drawInput() {
        return hasFrame ? bitmapFilter.drawToTexture(texture) : -1;
    }

    @Override
    protected void destroyInput() {
        bitmapFilter.destroy();
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
