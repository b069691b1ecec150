package com.valdelix.baselibrary.render.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;

    /**
     * Associates an EGL surface with the native surface.
     * <p>
     * If releaseSurface is true, the Surface will be released when release() is called.
     * Otherwise, the caller is responsible for releasing it.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }


    /**
     * No Surface is kept here, so release() leaves the SurfaceTexture alone and changeEglCore
     * throws.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createSurface(surfaceTexture);
    }


    /**
     * Offscreen surface with a fixed size; like the SurfaceTexture case, it keeps no Surface.
     */
    public WindowSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface first, then the native Surface only if this object owns it.
     */
    public void release() {
        releaseEgl();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }


    /**
     * Call release() against the old core first. While the old EGL surface is still held,
     * createSurface throws.
     */
    public void changeEglCore(EglCore newEglCore) {
        if (surface != null) {
            eglCore = newEglCore;
            createSurface(surface);
        } else {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
    }
}
