/*
 * Serves as GlRenderer's input for three-plane I420 frames. Each frame's planes and size go to
 * YuvFilter2, and each draw asks that filter to draw with three textures made on the GL thread.
 * The texture it returns is what the base renderer filters onto the screen.
 */
package com.valdelix.baselibrary.render.renderer;

import android.opengl.GLES20;

import com.valdelix.baselibrary.filter.render.YuvFilter2;
import com.valdelix.baselibrary.photo.capture.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Draws planar I420 frames through YuvFilter2.
 */
public class FrameRenderer extends GlRenderer {
    private YuvFilter2 yuvFilter;
    private final int[] textures = new int[3];
    private boolean hasFrame;

    @Override
    protected void onCreateInput() {
        yuvFilter = new YuvFilter2();
        for (int i = 0; i < 3; i++) {
            textures[i] = BufferUtils.createTexture(GLES20.GL_TEXTURE_2D);
        }
        // hasFrame is cleared on every surface creation, so draws return -1 until a frame arrives
        // for the new context.
        hasFrame = false;
    }

    @Override
    public void setFrameData(ByteBuffer[] planes, int width, int height) {
        // Queued events can run before the surface exists; such a frame is dropped.
        if (yuvFilter == null) {
            return;
        }
        yuvFilter.setFrameData(planes, width, height);
        yuvFilter.initFramebuffer(width, height);
        yuvFilter.setImageSize(surfaceWidth, surfaceHeight);
        hasFrame = true;
    }

    @Override
    protected int drawInput() {
        return hasFrame ? yuvFilter.drawFrame(textures) : -1;
    }

    @Override
    protected void destroyInput() {
        yuvFilter.destroy();
        GLES20.glDeleteTextures(3, textures, 0);
    }
}
